// Stand-in for the weather (WorldWeatherOnline v1), geocoding (Google Geocoding) and time-zone
// (TimezoneDB) web services. The app calls them by their real host names, which the hosts file in
// stubs/ maps to 127.0.0.1; all three land here on port 80 and are told apart by path. Answers come
// from the cities in cities.json: a "lat,lng" goes to the nearest city, a name to that city.
'use strict';
const http = require('http');
const zlib = require('zlib');
const cities = require('./cities.json');

function send(res, code, type, body) {
	res.writeHead(code, {'Content-Type': type});
	res.end(body);
}

function json(res, obj) {
	send(res, 200, 'application/json', JSON.stringify(obj));
}

function toRad(d) {
	return d * Math.PI / 180;
}

// Great-circle nearest city; null when lat/lng are not numbers
function nearest(lat, lng) {
	if (!isFinite(lat) || !isFinite(lng)) return null;
	let best = null, bestD = Infinity;
	for (const c of cities) {
		const a = Math.sin(toRad(c.lat - lat) / 2) ** 2 +
			Math.cos(toRad(lat)) * Math.cos(toRad(c.lat)) * Math.sin(toRad(c.lng - lng) / 2) ** 2;
		if (a < bestD) { bestD = a; best = c; }
	}
	return best;
}

function parseLatLng(text) {
	const m = /^\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*$/.exec(text || '');
	return m ? nearest(parseFloat(m[1]), parseFloat(m[2])) : null;
}

// "Tashkent", "tashkent, uz" (the code must then match)
function byName(text) {
	const parts = (text || '').split(',').map(s => s.trim().toLowerCase());
	if (parts.length > 2) return null;
	return cities.find(c => c.name.toLowerCase() === parts[0] &&
		(parts.length === 1 || c.country.toLowerCase() === parts[1])) || null;
}

// Offset of an IANA zone from UTC at the given time, in seconds
function gmtOffset(zone, date) {
	const name = new Intl.DateTimeFormat('en-US', {timeZone: zone, timeZoneName: 'longOffset'})
		.formatToParts(date).find(p => p.type === 'timeZoneName').value;
	const m = /GMT([+-])(\d\d):(\d\d)/.exec(name);
	return m ? (m[1] === '-' ? -1 : 1) * (m[2] * 3600 + m[3] * 60) : 0;
}

function geocode(res, q) {
	const address = q.get('address');
	const c = parseLatLng(address) || byName(address);
	if (!c) return json(res, {status: 'ZERO_RESULTS', results: []});
	json(res, {status: 'OK', results: [{
		address_components: [
			{long_name: c.name, short_name: c.name, types: ['locality', 'political']},
			{long_name: c.country, short_name: c.country, types: ['country', 'political']}
		],
		geometry: {location: {lat: c.lat, lng: c.lng}}
	}]});
}

function timezone(res, q) {
	const c = nearest(parseFloat(q.get('lat')), parseFloat(q.get('lng')));
	if (!c) return json(res, {status: 'FAILED', message: 'Invalid latitude or longitude.'});
	const now = new Date();
	const offset = gmtOffset(c.zone, now);
	json(res, {status: 'OK', zoneName: c.zone, countryCode: c.country, gmtOffset: offset,
		timestamp: Math.floor(now.getTime() / 1000) + offset});
}

function weather(res, q) {
	const c = parseLatLng(q.get('q'));
	if (!c) return json(res, {data: {error: [{msg: 'Unable to find any matching weather location to the query submitted!'}]}});
	const t = new Date();
	const h = t.getUTCHours();
	const time = String(h % 12 || 12).padStart(2, '0') + ':' + String(t.getUTCMinutes()).padStart(2, '0') + (h < 12 ? ' AM' : ' PM');
	json(res, {data: {current_condition: [{
		temp_C: String(c.tempC),
		weatherIconUrl: [{value: 'http://api.worldweatheronline.com/icons/' + c.icon + '.png'}],
		observation_time: time
	}]}});
}

// A plain 32x32 PNG in one colour
function png() {
	const chunk = (type, data) => {
		const len = Buffer.alloc(4);
		len.writeUInt32BE(data.length);
		const td = Buffer.concat([Buffer.from(type), data]);
		const crc = Buffer.alloc(4);
		crc.writeUInt32BE(zlib.crc32(td));
		return Buffer.concat([len, td, crc]);
	};
	const size = 32;
	const ihdr = Buffer.alloc(13);
	ihdr.writeUInt32BE(size, 0);
	ihdr.writeUInt32BE(size, 4);
	ihdr[8] = 8; // bit depth
	ihdr[9] = 2; // RGB
	const row = Buffer.concat([Buffer.from([0]), Buffer.from('f0a030'.repeat(size), 'hex')]);
	return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr),
		chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}
const icon = png();

http.createServer((req, res) => {
	const url = new URL(req.url, 'http://localhost');
	const q = url.searchParams;
	const m = /^\/icons\/(.+)\.png$/.exec(url.pathname);
	if (url.pathname === '/maps/api/geocode/json') geocode(res, q);
	else if (url.pathname === '/free/v1/weather.ashx') weather(res, q);
	else if (url.pathname === '/' && q.has('lat')) timezone(res, q);
	else if (m && cities.some(c => c.icon === m[1])) send(res, 200, 'image/png', icon);
	else send(res, 404, 'text/plain', 'not found');
}).listen(80, '127.0.0.1');
