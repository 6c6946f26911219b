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

// The app sends no push: it saves rows, and the backend pushes to the installations that
// MainPageActivity links to the other user, with the payload that ParsePushReceiver reads.
const pushTo = (user, data) => Parse.Push.send({ where: new Parse.Query(Parse.Installation).equalTo('user', user), data }, master);

// Stand-in for a phone's registration with the push service, which would give its installation a
// device token: the installation's own id stands for it, so that pushes reach the push adapter.
Parse.Cloud.beforeSave(Parse.Installation, req => {
  if (!req.object.get('deviceToken')) req.object.set('deviceToken', req.object.get('installationId'));
});

Parse.Cloud.afterSave('Chat', async req => {
  if (req.original) return;
  const chat = req.object;
  await pushTo(chat.get('toUser'), { title: 'New Message', alert: chat.get('text'), cr: chat.get('room') });
});

// A request row pushes "New friend request" to its toUser. Once the two users list each other in
// Friends (as after the acceptance row that UserInfoActivity.acceptFriend saves), the row tells
// its toUser that the request was accepted, and the friend requests between them are spent: they
// are deleted, so that the friend button goes by the Friends arrays again.
Parse.Cloud.afterSave('FriendRequestsSent', async req => {
  const [from, to] = [req.object.get('fromUser'), req.object.get('toUser')];
  const user = async pointer => new Parse.Query(Parse.User).get(pointer.id, master);
  const [sender, receiver] = [await user(from), await user(to)];
  const accepted = (sender.get('Friends') || []).includes(to.id) && (receiver.get('Friends') || []).includes(from.id);
  const name = `${sender.get('FirstName')} ${sender.get('LastName')}`;
  await pushTo(to, accepted
    ? { title: 'Your friend request', alert: `${name} accepted your friend request`, cr: from.toPointer() }
    : { title: 'New friend request', alert: `${name} sent you a friend request`, cr: from.toPointer() });
  if (!accepted) return;
  const sent = (a, b) => new Parse.Query('FriendRequestsSent').equalTo('fromUser', a).equalTo('toUser', b);
  await Parse.Object.destroyAll(await Parse.Query.or(sent(from, to), sent(to, from)).find(master), master);
});
