// Stand-in for the app's hosted Parse backend: Parse Server on PostgreSQL at
// http://127.0.0.1:1337/parse, with the reference data of seed.json and the ad config keys.
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { PostgresStorageAdapter } = require('parse-server/lib/Adapters/Storage/Postgres/PostgresStorageAdapter');

// As on the hosted (MongoDB) Parse of the app's time, a plain value matches an Array column that
// holds it (whereEqualTo("Friends", id)); the Postgres adapter needs that said as $all.
function arrayEquals(schema, query) {
  const q = { ...query };
  for (const [k, v] of Object.entries(q)) {
    if (k === '$or' || k === '$and') q[k] = v.map(sub => arrayEquals(schema, sub));
    else if (schema.fields[k] && schema.fields[k].type === 'Array' && typeof v !== 'object') q[k] = { $all: [v] };
  }
  return q;
}

// Counts without a condition are exact (the app pages its pickers by them), not Postgres' estimate.
class ExactCountAdapter extends PostgresStorageAdapter {
  find(className, schema, query, options) {
    return super.find(className, schema, arrayEquals(schema, query), options);
  }
  count(className, schema, query, readPreference) {
    return super.count(className, schema, arrayEquals(schema, query), readPreference, false);
  }
}

process.chdir(__dirname); // the files adapter keeps files in ./files
const url = 'http://127.0.0.1:1337/parse';
const appId = 'jacAppId';
const masterKey = 'jacMasterKey';

async function api(method, path, body) {
  const res = await fetch(url + path, {
    method,
    headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' },
    body: body && JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${JSON.stringify(json)}`);
  return json;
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
  });

  const seed = require('./seed.json');
  for (const cls of Object.keys(seed)) {
    if ((await api('GET', `/classes/${cls}?count=1&limit=0`)).count) continue;
    for (const row of seed[cls]) {
      if (cls !== 'Category') row.FullLowerCapseName = row.Name.toLowerCase();
      await api('POST', `/classes/${cls}`, row);
    }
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
