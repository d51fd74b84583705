// STAND-IN for the agent server (the real one lives outside this project and commands the phone).
// Listens on 127.0.0.1:$AGENT_PORT (8787) at /ws; makes a pairing token on first start and keeps it
// in .data/device-token; refuses a wrong token (close 4401); prints every frame the phone sends;
// sends the phone each JSON line typed on standard input. It answers nothing by itself.
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const readline = require('readline');
const { WebSocketServer } = require('ws');

const port = Number(process.env.AGENT_PORT || 8787);
const tokenFile = path.join(process.cwd(), '.data', 'device-token');
if (!fs.existsSync(tokenFile)) {
  fs.mkdirSync(path.dirname(tokenFile), { recursive: true });
  fs.writeFileSync(tokenFile, crypto.randomBytes(16).toString('hex') + '\n');
}
const token = fs.readFileSync(tokenFile, 'utf8').trim();
const phones = new Set();

const server = new WebSocketServer({ host: '127.0.0.1', port, path: '/ws' });
server.on('listening', () => console.log(`agent stand-in on ws://127.0.0.1:${port}/ws, pairing token ${token}`));
server.on('connection', (ws) => {
  ws.on('message', (data) => {
    const text = data.toString();
    console.log(`phone> ${text}`);
    let frame;
    try { frame = JSON.parse(text); } catch { return; }
    if (frame.t === 'hello') {
      if (frame.token !== token) return ws.close(4401, 'wrong pairing token');
      phones.add(ws);
    }
  });
  ws.on('close', () => phones.delete(ws));
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (!line.trim()) return;
  try { JSON.parse(line); } catch { return console.log('not JSON, not sent'); }
  for (const ws of phones) ws.send(line);
  console.log(`sent to ${phones.size} phone(s)`);
});
