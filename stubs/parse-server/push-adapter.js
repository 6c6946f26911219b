// Stand-in for push delivery to phones (Google's push service): Parse Server's push adapter that
// writes each push it would deliver, its target installation and its payload, as a JSON file into
// JAC_PUSH_DIR (default /tmp/jac-pushes, where the tests read them). Android hands such a payload to
// the app as the com.parse.push.intent.RECEIVE broadcast, with the payload in the com.parse.Data extra.
const fs = require('fs');
const path = require('path');

const dir = process.env.JAC_PUSH_DIR || '/tmp/jac-pushes';
let n = 0;

module.exports = {
  getValidPushTypes() {
    return ['android'];
  },

  async send(body, installations) {
    fs.mkdirSync(dir, { recursive: true });
    return installations.map(({ installationId, deviceToken, deviceType }) => {
      const name = `${Date.now()}-${n++}-${installationId}.json`;
      // written whole under another name first, so that a reader never finds it half written
      fs.writeFileSync(path.join(dir, name + '.part'), JSON.stringify({ installationId, data: body.data }));
      fs.renameSync(path.join(dir, name + '.part'), path.join(dir, name));
      return { transmitted: true, device: { deviceToken, deviceType } };
    });
  },
};
