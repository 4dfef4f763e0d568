// 替身服务器（stubs/，不是线上服务）：在本机代替应用用到的三个服务器
//   https://anchor.example      JSON 接口（登录、注册、图片墙）、Socket.IO 命名空间 /live、图片文件、主页
//   https://live.stream.example HLS：直播中的主播给出直播播放列表，否则 404（不重建媒体服务器，列表里没有分片）
//   rtmp://push.live.example:1936 推流：只接收 TCP 连接并丢弃数据
// 账号在内存中，由 accounts.json 初始化；HTTPS 证书在首次启动时用 openssl 生成，keytool 生成 JVM 的信任库。
// /_stub/ 下的两个接口只给测试用：重置状态、让推流端口拒绝或断开连接。
const fs = require('fs');
const https = require('https');
const net = require('net');
const path = require('path');
const crypto = require('crypto');
const { execFileSync } = require('child_process');
const { Server } = require('socket.io');

const TLS = path.join(__dirname, 'tls');
const HOSTS = ['anchor.example', 'live.stream.example', 'push.live.example', 'audience.live.example'];
const MAX_IMAGES = 20;

function ensureCertificate() {
  if (fs.existsSync(path.join(TLS, 'truststore.p12'))) return;
  fs.mkdirSync(TLS, { recursive: true });
  execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650',
    '-subj', '/CN=anchor.example', '-addext', 'subjectAltName=' + HOSTS.map(h => 'DNS:' + h).join(','),
    '-keyout', path.join(TLS, 'key.pem'), '-out', path.join(TLS, 'cert.pem')], { stdio: 'ignore' });
  execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'stub', '-file', path.join(TLS, 'cert.pem'),
    '-keystore', path.join(TLS, 'truststore.tmp'), '-storetype', 'PKCS12', '-storepass', 'changeit'], { stdio: 'ignore' });
  fs.renameSync(path.join(TLS, 'truststore.tmp'), path.join(TLS, 'truststore.p12'));
}

// ---------- 状态 ----------
let accounts, tokens, images, rooms, userSockets;

function reset() {
  accounts = JSON.parse(fs.readFileSync(path.join(__dirname, 'accounts.json'), 'utf8'));
  tokens = new Map();      // token -> account
  images = [];             // {_id, userId, username, url, data, time}
  rooms = new Map();       // roomId -> room
  userSockets = new Map(); // userId -> socket
}
reset();

const publicUser = a => ({ _id: a._id, username: a.username, email: a.email, canStream: a.canStream });

function room(anchorId) {
  const id = 'live-room-anchor-' + anchorId;
  if (!rooms.has(id)) {
    rooms.set(id, { id, anchorId, live: false, allowVoiceComment: true, muted: new Set(), kicked: new Set() });
  }
  return rooms.get(id);
}

// ---------- HTTP ----------
function send(res, status, body, type = 'application/json; charset=utf-8') {
  res.writeHead(status, { 'Content-Type': type });
  res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

function readJson(req) {
  return new Promise(resolve => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
      try { resolve(JSON.parse(Buffer.concat(chunks).toString('utf8') || '{}')); } catch (e) { resolve({}); }
    });
  });
}

function accountOf(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  return m ? tokens.get(m[1]) : undefined;
}

const escapeHtml = s => String(s).replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';');

function homePage() {
  const live = [...rooms.values()].filter(r => r.live).map(r => {
    const anchor = accounts.find(a => a._id === r.anchorId);
    const title = (anchor ? anchor.username : r.anchorId) + '的直播间';
    return `<li><a href="#" onclick='LiveApp.watchLive(${escapeHtml(JSON.stringify(r.anchorId))}, ${escapeHtml(JSON.stringify(title))}); return false'>${escapeHtml(title)}</a></li>`;
  });
  return `<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>直播</title></head><body>
<button onclick="LiveApp.startLive()">我要开播</button>
<button onclick="LiveApp.openImages()">图片墙</button>
<h3>正在直播</h3><ul>${live.join('') || '<li>暂无直播</li>'}</ul>
</body></html>`;
}

const routes = {
  'POST /api/login': async (req, res) => {
    const { email, password } = await readJson(req);
    if (!email || !password) return send(res, 400, { msg: '邮箱和密码不能为空' });
    const account = accounts.find(a => a.email === email && a.password === password);
    if (!account) return send(res, 401, { msg: '邮箱或密码错误' });
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, account);
    send(res, 200, { token, user: publicUser(account) });
  },
  'POST /api/register': async (req, res) => {
    const { username, email, password } = await readJson(req);
    if (!username || !email || !password) return send(res, 400, { msg: '请填写用户名、邮箱和密码' });
    if (accounts.some(a => a.email === email)) return send(res, 409, { msg: '该邮箱已注册' });
    const account = { _id: 'u' + crypto.randomBytes(6).toString('hex'), username, email, password, canStream: false };
    accounts.push(account);
    send(res, 200, { msg: '注册成功', user: publicUser(account) });
  },
  'GET /api/images': (req, res) => {
    send(res, 200, { data: images.slice().reverse().map(({ _id, userId, username, url }) => ({ _id, userId, username, url })) });
  },
  'POST /api/images': async (req, res) => {
    const account = accountOf(req);
    if (!account) return send(res, 401, { msg: '请先登录' });
    if (!account.canStream) return send(res, 403, { msg: '只有主播账号可以上传图片' });
    const m = /^data:image\/(jpeg|png);base64,(.+)$/.exec((await readJson(req)).image || '');
    if (!m) return send(res, 400, { msg: '图片格式不正确' });
    const own = images.filter(i => i.userId === account._id);
    if (own.length >= MAX_IMAGES) images.splice(images.indexOf(own[0]), 1);
    const id = crypto.randomBytes(8).toString('hex');
    const image = { _id: id, userId: account._id, username: account.username, url: `/uploads/${id}.${m[1] === 'png' ? 'png' : 'jpg'}`,
      type: 'image/' + m[1], data: Buffer.from(m[2], 'base64') };
    images.push(image);
    send(res, 200, { msg: '上传成功', data: { _id: id, userId: image.userId, username: image.username, url: image.url } });
  },
};

async function handle(req, res) {
  const url = new URL(req.url, 'https://' + (req.headers.host || 'anchor.example'));
  const route = routes[req.method + ' ' + url.pathname];
  if (route) return route(req, res);
  let m;
  if (req.method === 'GET' && url.pathname === '/') return send(res, 200, homePage(), 'text/html; charset=utf-8');
  if (req.method === 'GET' && (m = /^\/uploads\/([0-9a-f]+)\.\w+$/.exec(url.pathname))) {
    const image = images.find(i => i._id === m[1]);
    return image ? send(res, 200, image.data, image.type) : send(res, 404, { msg: '图片不存在' });
  }
  if (req.method === 'DELETE' && (m = /^\/api\/images\/([^/]+)$/.exec(url.pathname))) {
    const account = accountOf(req);
    if (!account) return send(res, 401, { msg: '请先登录' });
    const image = images.find(i => i._id === m[1]);
    if (!image) return send(res, 404, { msg: '图片不存在' });
    if (image.userId !== account._id) return send(res, 403, { msg: '只能删除自己的图片' });
    images.splice(images.indexOf(image), 1);
    return send(res, 200, { msg: '已删除' });
  }
  if (req.method === 'GET' && (m = /^\/hls\/([^/]+)\.m3u8$/.exec(url.pathname))) {
    const r = rooms.get('live-room-anchor-' + m[1]);
    if (!r || !r.live) return send(res, 404, { msg: '主播未开播' });
    return send(res, 200, '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n',
      'application/vnd.apple.mpegurl');
  }
  if (req.method === 'POST' && url.pathname === '/_stub/reset') {
    live.disconnectSockets(true);
    reset();
    if (!rtmp.listening) rtmp.listen(1936, '127.0.0.1');
    return send(res, 200, {});
  }
  if (req.method === 'POST' && url.pathname === '/_stub/rtmp') {
    const { accept, drop } = await readJson(req);
    if (drop) rtmpConnections.forEach(c => c.destroy());
    if (accept === false && rtmp.listening) rtmp.close();
    if (accept === true && !rtmp.listening) rtmp.listen(1936, '127.0.0.1');
    return send(res, 200, {});
  }
  send(res, 404, { msg: '接口不存在' });
}

ensureCertificate();
const server = https.createServer({ key: fs.readFileSync(path.join(TLS, 'key.pem')), cert: fs.readFileSync(path.join(TLS, 'cert.pem')) },
  (req, res) => handle(req, res).catch(e => send(res, 500, { msg: e.message })));

// ---------- Socket.IO /live ----------
const live = new Server(server, { cors: { origin: '*' } }).of('/live');

function countViewers(r) {
  const sockets = live.adapter.rooms.get(r.id) || new Set();
  const viewers = [...sockets].filter(id => { const s = live.sockets.get(id); return s && !s.data.isAnchor; });
  return { viewerCount: viewers.length, currentOnline: sockets.size };
}

function leaveRoom(socket) {
  const r = rooms.get(socket.data.roomId);
  if (!r) return;
  socket.leave(r.id);
  socket.data.roomId = undefined;
  live.to(r.id).emit('online-count', { viewerCount: countViewers(r).viewerCount });
}

// 只有房间的主播可以管理
function anchorRoom(socket, roomId) {
  const r = rooms.get(roomId || socket.data.roomId);
  return r && r.anchorId === socket.data.userId ? r : undefined;
}

function usernameOf(userId) {
  const s = userSockets.get(userId);
  const a = accounts.find(x => x._id === userId);
  return (s && s.data.username) || (a && a.username) || userId;
}

live.on('connection', socket => {
  socket.on('bind-user', ({ userId } = {}) => {
    if (!userId) return;
    const earlier = userSockets.get(userId);
    if (earlier && earlier.id !== socket.id && earlier.connected) {
      earlier.emit('force-logout', { reason: '账号已在其他设备登录' });
    }
    userSockets.set(userId, socket);
    socket.data.userId = userId;
  });

  socket.on('join-room', ({ anchorId, username, isAnchor, userId } = {}) => {
    if (!anchorId) return;
    const r = room(anchorId);
    if (userId && r.kicked.has(userId)) return socket.emit('join-refused', { msg: '你已被主播踢出直播间' });
    if (socket.data.roomId && socket.data.roomId !== r.id) leaveRoom(socket);
    Object.assign(socket.data, { roomId: r.id, username: username || '匿名用户', isAnchor: !!isAnchor && userId === anchorId });
    if (userId) socket.data.userId = userId;
    socket.join(r.id);
    const counts = countViewers(r);
    socket.emit('room-joined', { ...counts, allowVoiceComment: r.allowVoiceComment });
    live.to(r.id).emit('online-count', { viewerCount: counts.viewerCount });
  });

  socket.on('start-live', () => {
    const r = anchorRoom(socket);
    if (!r) return;
    r.live = true;
    live.to(r.id).emit('live-started', { anchorId: r.anchorId });
  });

  socket.on('end-live', () => {
    const r = anchorRoom(socket);
    if (r) r.live = false;
  });

  socket.on('live-comment', ({ content } = {}) => {
    const r = rooms.get(socket.data.roomId);
    if (!r || !content || r.muted.has(socket.data.userId)) return;
    live.to(r.id).emit('new-comment', { username: socket.data.username, content, timestamp: Date.now(), fromUserId: socket.data.userId || '' });
  });

  socket.on('voice-comment', ({ url, duration } = {}) => {
    const r = rooms.get(socket.data.roomId);
    if (!r || !url || !r.allowVoiceComment || r.muted.has(socket.data.userId)) return;
    live.to(r.id).emit('new-voice-comment', { username: socket.data.username, url, duration, timestamp: Date.now(), userId: socket.data.userId || '' });
  });

  socket.on('toggle-voice-comment', ({ allowVoiceComment } = {}) => {
    const r = anchorRoom(socket);
    if (!r) return;
    r.allowVoiceComment = !!allowVoiceComment;
    live.to(r.id).emit('voice-comment-setting-changed', { allowVoiceComment: r.allowVoiceComment });
  });

  // 事件 -> [名单, 加入或移出, 通知房间的事件]
  const moderation = {
    'mute-user': ['muted', 'add', 'user-muted'],
    'unmute-user': ['muted', 'delete', 'user-unmuted'],
    'kick-user': ['kicked', 'add', 'user-kicked'],
    'unkick-user': ['kicked', 'delete', 'user-unkicked'],
  };
  Object.entries(moderation).forEach(([event, [list, op, reply]]) => socket.on(event, ({ userId, roomId } = {}) => {
    const r = anchorRoom(socket, roomId);
    if (!r || !userId) return;
    r[list][op](userId);
    live.to(r.id).emit(reply, { userId, username: usernameOf(userId) });
    if (event === 'kick-user') {
      [...live.sockets.values()].filter(s => s.data.userId === userId && s.data.roomId === r.id).forEach(leaveRoom);
    }
  }));

  socket.on('disconnect', () => {
    if (userSockets.get(socket.data.userId) === socket) userSockets.delete(socket.data.userId);
    const r = rooms.get(socket.data.roomId);
    if (r) live.to(r.id).emit('online-count', { viewerCount: countViewers(r).viewerCount });
  });
});

// ---------- RTMP ----------
const rtmpConnections = new Set();
const rtmp = net.createServer(c => {
  rtmpConnections.add(c);
  c.on('data', () => {});
  c.on('error', () => {});
  c.on('close', () => rtmpConnections.delete(c));
});

server.listen(443, '127.0.0.1', () => console.log('替身服务器已启动: https://127.0.0.1:443，RTMP 1936'));
rtmp.listen(1936, '127.0.0.1');
