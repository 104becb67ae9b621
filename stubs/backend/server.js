/*
 * Stand-in for the editor backend that the app ships in its asset rabtex-core.zip. Plain Node, no
 * packages. Arguments: workspace, credential, tectonic path, bundle path (the last two may be
 * empty). It serves the projects (folders under the workspace) on 127.0.0.1 at a free port, to
 * requests that carry the credential cookie only, and writes that address to session.json. It
 * compiles nothing: a project's PDF is the main.pdf in its folder.
 */
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

const [workspace, credential, tectonic = '', bundle = ''] = process.argv.slice(2);
console.log('tectonic: ' + tectonic);
console.log('bundle: ' + bundle);
const root = fs.realpathSync(workspace);

const types = { '.pdf': 'application/pdf', '.zip': 'application/zip', '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.svg': 'image/svg+xml', '.tex': 'text/plain; charset=utf-8', '.bib': 'text/plain; charset=utf-8', '.txt': 'text/plain; charset=utf-8' };

// Resolves a path below the workspace, following links; null when it is missing or lies outside.
function inside(...parts) {
    try {
        const real = fs.realpathSync(path.resolve(root, ...parts));
        return real.startsWith(root + path.sep) ? real : null;
    } catch (error) {
        return null;
    }
}

function projects() {
    return fs.readdirSync(root, { withFileTypes: true }).filter(entry => entry.isDirectory()).map(entry => entry.name).sort();
}

// The project's files as paths relative to its folder, with forward slashes.
function files(folder, prefix = '') {
    return fs.readdirSync(folder, { withFileTypes: true }).sort((a, b) => a.name.localeCompare(b.name)).flatMap(entry => {
        const name = prefix + entry.name;
        if (entry.isDirectory()) return files(path.join(folder, entry.name), name + '/');
        return entry.isFile() ? [name] : [];
    });
}

function html(text) {
    return String(text).replace(/[&<>"']/g, character => '&#' + character.charCodeAt(0) + ';');
}

function page() {
    const items = projects().map(project => {
        const query = 'project=' + encodeURIComponent(project);
        const links = files(path.join(root, project)).map(file => `<li><a href="/asset?${query}&amp;file=${encodeURIComponent(file)}">${html(file)}</a></li>`);
        return `<section><h2>${html(project)}</h2><ul>${links.join('')}</ul><a href="/pdf?${query}">PDF</a> <a href="/export?${query}">Export</a></section>`;
    });
    return `<!DOCTYPE html><html><head><meta charset="utf-8"><title>RabTeX</title></head><body>${items.join('') || '<p>No projects.</p>'}<input type="file" multiple></body></html>`;
}

const table = Array.from({ length: 256 }, (_, index) => {
    let value = index;
    for (let bit = 0; bit < 8; bit++) value = value & 1 ? 0xedb88320 ^ (value >>> 1) : value >>> 1;
    return value >>> 0;
});

function crc32(data) {
    let value = 0xffffffff;
    for (const byte of data) value = table[(value ^ byte) & 255] ^ (value >>> 8);
    return (value ^ 0xffffffff) >>> 0;
}

// A zip archive of stored (uncompressed) entries with UTF-8 names.
function zip(folder) {
    const locals = [], centrals = [];
    let offset = 0;
    for (const file of files(folder)) {
        const name = Buffer.from(file, 'utf8');
        const data = fs.readFileSync(path.join(folder, file));
        const local = Buffer.alloc(30);
        local.writeUInt32LE(0x04034b50, 0);
        local.writeUInt16LE(20, 4);
        local.writeUInt16LE(0x0800, 6);
        local.writeUInt16LE(33, 12);
        local.writeUInt32LE(crc32(data), 14);
        local.writeUInt32LE(data.length, 18);
        local.writeUInt32LE(data.length, 22);
        local.writeUInt16LE(name.length, 26);
        const central = Buffer.alloc(46);
        central.writeUInt32LE(0x02014b50, 0);
        central.writeUInt16LE(20, 4);
        local.copy(central, 6, 4, 30);
        central.writeUInt32LE(offset, 42);
        locals.push(local, name, data);
        centrals.push(central, name);
        offset += local.length + name.length + data.length;
    }
    const directory = Buffer.concat(centrals);
    const end = Buffer.alloc(22);
    end.writeUInt32LE(0x06054b50, 0);
    end.writeUInt16LE(centrals.length / 2, 8);
    end.writeUInt16LE(centrals.length / 2, 10);
    end.writeUInt32LE(directory.length, 12);
    end.writeUInt32LE(offset, 16);
    return Buffer.concat([...locals, directory, end]);
}

function send(response, status, body, type, filename) {
    const headers = { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) };
    if (filename) headers['Content-Disposition'] = `attachment; filename="${filename.replace(/[^\x20-\x7e]|["\\]/g, '_')}"; filename*=UTF-8''${encodeURIComponent(filename)}`;
    response.writeHead(status, headers);
    response.end(body);
}

const server = http.createServer((request, response) => {
    const cookies = (request.headers.cookie || '').split(';').map(cookie => cookie.trim());
    if (!cookies.includes('rabtex_android=' + credential)) return send(response, 403, 'Forbidden', 'text/plain');
    if (request.method !== 'GET') return send(response, 405, 'Method not allowed', 'text/plain');
    const url = new URL(request.url, 'http://127.0.0.1');
    const name = url.searchParams.get('project');
    const project = name && !name.includes('/') ? inside(name) : null;
    if (url.pathname === '/') return send(response, 200, page(), 'text/html; charset=utf-8');
    if (url.pathname === '/asset' && project && url.searchParams.get('file')) {
        const file = inside(project, url.searchParams.get('file'));
        if (file && file.startsWith(project + path.sep) && fs.statSync(file).isFile()) {
            return send(response, 200, fs.readFileSync(file), types[path.extname(file).toLowerCase()] || 'application/octet-stream', path.basename(file));
        }
    }
    if (url.pathname === '/pdf' && project) {
        const file = inside(project, 'main.pdf');
        if (file && fs.statSync(file).isFile()) return send(response, 200, fs.readFileSync(file), 'application/pdf', name + '.pdf');
    }
    if (url.pathname === '/export' && project && fs.statSync(project).isDirectory()) {
        return send(response, 200, zip(project), 'application/zip', name + '.zip');
    }
    send(response, 404, 'Not found', 'text/plain');
});

server.listen(0, '127.0.0.1', () => {
    const session = path.join(root, 'session.json');
    fs.writeFileSync(session + '.tmp', JSON.stringify({ url: 'http://127.0.0.1:' + server.address().port }));
    fs.renameSync(session + '.tmp', session);
});
