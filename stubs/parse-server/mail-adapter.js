// Stand-in for an e-mail service: Parse Server's mail adapter that writes each mail
// (To, Subject, then the text with the link) as a file into JAC_MAIL_DIR (default /tmp/jac-mails,
// where the tests read them, whichever checkout the server runs from).
const fs = require('fs');
const path = require('path');

const dir = process.env.JAC_MAIL_DIR || '/tmp/jac-mails';
let n = 0;

module.exports = {
  sendMail({ to, subject, text }) {
    fs.mkdirSync(dir, { recursive: true });
    const name = `${Date.now()}-${n++}-${String(to).replace(/[^\w.@+-]/g, '_')}.txt`;
    fs.writeFileSync(path.join(dir, name), `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
  },
};
