// Cloud functions of the app's Parse backend (stand-in), written from their callers
// PartnersPageFragment.getCounts and OffersActivity.setRating.
const master = { useMasterKey: true };

// Number of live offers whose place has a Branch within `distance` km of `location`,
// of category `categoryId` unless it is "".
Parse.Cloud.define('numOfOffersNearby', async req => {
  const { location, categoryId, distance } = req.params;
  const branches = new Parse.Query('Branch')
    .withinKilometers('Location', new Parse.GeoPoint(location.latitude, location.longitude), Number(distance), false)
    .limit(100000);
  if (categoryId) branches.equalTo('category', Parse.Object.extend('Category').createWithoutData(categoryId));
  const places = {};
  for (const b of await branches.find(master)) if (b.get('place')) places[b.get('place').id] = b.get('place');
  const now = new Date();
  return new Parse.Query('Offer')
    .containedIn('place', Object.values(places))
    .lessThanOrEqualTo('StartDate', now)
    .greaterThan('ExpirationDate', now)
    .count(master);
});

// Average Review Score of an offer (matched by offerID or the offer pointer), 0 when none.
Parse.Cloud.define('averageStarsOfOffer', async req => {
  const id = req.params.offer;
  const byPointer = new Parse.Query('Review').equalTo('offer', Parse.Object.extend('Offer').createWithoutData(id));
  const reviews = await Parse.Query.or(new Parse.Query('Review').equalTo('offerID', id), byPointer)
    .limit(100000)
    .find(master);
  const scores = reviews.map(r => r.get('Score')).filter(s => typeof s === 'number');
  return scores.length ? scores.reduce((a, b) => a + b, 0) / scores.length : 0;
});

// Once two users list each other in Friends (as after the acceptance row that
// UserInfoActivity.acceptFriend saves), the friend requests between them are spent: they are
// deleted, so that the friend button goes by the Friends arrays again.
Parse.Cloud.afterSave('FriendRequestsSent', async req => {
  const [from, to] = [req.object.get('fromUser'), req.object.get('toUser')];
  const friends = async user => (await new Parse.Query(Parse.User).get(user.id, master)).get('Friends') || [];
  if (!(await friends(from)).includes(to.id) || !(await friends(to)).includes(from.id)) return;
  const sent = (a, b) => new Parse.Query('FriendRequestsSent').equalTo('fromUser', a).equalTo('toUser', b);
  await Parse.Object.destroyAll(await Parse.Query.or(sent(from, to), sent(to, from)).find(master), master);
});
