// Stand-in for the app's hosted Parse backend: Parse Server on PostgreSQL at
// http://127.0.0.1:1337/parse, with the reference data of seed.json, the ad config keys and pushes.
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { PostgresStorageAdapter } = require('parse-server/lib/Adapters/Storage/Postgres/PostgresStorageAdapter');

// Equality with an Array column matches the arrays that hold the value, as on MongoDB (the app's
// whereEqualTo("Friends", id)); Postgres would compare the whole array and fail.
// A $ne or $nin on a column that the class does not have yet is met by every row, as on MongoDB
// (the chat's whereNotEqualTo("deletedBySender", true) before any message was deleted); Postgres
// would fail on the missing column and find nothing.
function asOnMongo(schema, where) {
  for (const key in where) {
    const c = where[key];
    if (key === '$or' || key === '$and') c.forEach(w => asOnMongo(schema, w));
    else if (schema.fields[key] && schema.fields[key].type === 'Array' && typeof c !== 'object') where[key] = { $all: [c] };
    else if (!schema.fields[key] && c && typeof c === 'object' && Object.keys(c).every(op => op === '$nin' || (op === '$ne' && c.$ne !== null))) delete where[key];
  }
  return where;
}

// Counts without a condition are exact (the app pages its pickers by them), not Postgres' estimate.
class ExactCountAdapter extends PostgresStorageAdapter {
  count(className, schema, query, readPreference) {
    return super.count(className, schema, asOnMongo(schema, query), readPreference, false);
  }

  find(className, schema, query, options) {
    return super.find(className, schema, asOnMongo(schema, query), options);
  }
}

// The files adapter keeps files in ./files: beside the database, not in this checkout, so that rows
// and their files stay together whichever checkout starts the server.
process.chdir(process.env.JAC_DATA_DIR || '/var/lib/jac-parse');
const url = 'http://127.0.0.1:1337/parse';
const appId = 'jacAppId';
const masterKey = 'jacMasterKey';
const headers = { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey };

async function api(method, path, body) {
  const res = await fetch(url + path, {
    method,
    headers: { ...headers, 'Content-Type': 'application/json' },
    body: body && JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${JSON.stringify(json)}`);
  return json;
}

async function upload(file) {
  const res = await fetch(`${url}/files/${path.basename(file)}`, {
    method: 'POST',
    headers: { ...headers, 'Content-Type': 'image/png' },
    body: fs.readFileSync(file),
  });
  return { __type: 'File', name: (await res.json()).name };
}

async function main() {
  await ParseServer.startApp({
    appId,
    clientKey: 'jacClientKey',
    masterKey,
    masterKeyIps: ['127.0.0.1', '::1'],
    databaseAdapter: new ExactCountAdapter({ uri: process.env.JAC_DATABASE_URI || 'postgres://jac:jac@127.0.0.1:5432/jac' }),
    serverURL: url,
    publicServerURL: url,
    port: 1337,
    host: '127.0.0.1',
    mountPath: '/parse',
    cloud: __dirname + '/cloud/main.js',
    filesAdapter: new FSFilesAdapter(),
    allowClientClassCreation: true,
    enforcePrivateUsers: false, // new users are publicly readable, as the app's user lists need
    allowCustomObjectId: true, // seed rows keep the fixed object ids the app writes
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    verifyUserEmails: true,
    appName: 'JAC',
    emailAdapter: require('./mail-adapter'),
    push: { adapter: require('./push-adapter') },
  });

  const seed = require('./seed.json');
  for (const cls of Object.keys(seed)) {
    if ((await api('GET', `/classes/${cls}?count=1&limit=0`)).count) continue;
    for (const row of seed[cls]) {
      if (cls !== 'Category') row.FullLowerCapseName = row.Name.toLowerCase();
      await api('POST', `/classes/${cls}`, row);
    }
  }
  // Seeded categories without a Picture, also those of a database seeded before the pictures, get
  // the placeholder of their name from ./pictures.
  const bare = encodeURIComponent('{"Picture":{"$exists":false}}');
  for (const { objectId, Name } of (await api('GET', `/classes/Category?where=${bare}`)).results) {
    const file = `${__dirname}/pictures/${Name}.png`;
    if (fs.existsSync(file)) await api('PUT', `/classes/Category/${objectId}`, { Picture: await upload(file) });
  }
  const params = (await api('GET', '/config')).params;
  const missing = {};
  if (params.AdAfterStartTime === undefined) missing.AdAfterStartTime = 60;
  if (params.AdInterval === undefined) missing.AdInterval = 300;
  if (Object.keys(missing).length) await api('PUT', '/config', { params: missing });
  console.log('JAC Parse Server ready at ' + url);
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
