// Shared part of the hint pages. OverlayService calls show(stateJson, mode) with the string
// GameDecoder built ({"game", "data", "warnings"}) and the view mode ("full" | "board" | "text").
// Each game script registers HintCommon.games[game] = hint(data, env), a pure function that
// returns {say, board, next, marks}; show() renders it and sends the marks through window.Bridge.
var HintCommon = (function () {
  var C = {games: {}};
  var PALETTE = ['#e53935', '#1e88e5', '#43a047', '#fdd835', '#8e24aa', '#fb8c00',
    '#00acc1', '#d81b60', '#8d6e63', '#c0ca33', '#5c6bc0', '#eeeeee'];

  // Truthiness of a decoded JSON value as the Java side reads it (J.truthy).
  C.truthy = function (v) {
    if (v == null || v === false || v === 0 || v === '') return false;
    if (Array.isArray(v)) return v.length > 0;
    if (typeof v === 'object') return Object.keys(v).length > 0;
    return true;
  };
  C.list = function (v) { return Array.isArray(v) ? v : []; };
  C.obj = function (v) { return v && typeof v === 'object' && !Array.isArray(v) ? v : {}; };
  C.esc = function (s) {
    return String(s).replace(/[&<>"]/g, function (c) {
      return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;'}[c];
    });
  };
  // Colour of a colour id; 0 / missing (unknown) is grey.
  C.colour = function (id) {
    var n = Number(id);
    return !n ? '#555' : PALETTE[(Math.abs(Math.round(n)) - 1) % PALETTE.length];
  };
  C.marks = function (tpl, params, list) { return {tpl: tpl, params: params || {}, marks: list || []}; };
  // Places in a row the game refills only when it is empty (hexa waiting stacks, offered figures):
  // a used piece leaves its place empty, so each id keeps its index in the last full row seen. The row
  // is kept in localStorage ("slots_<name>"), so a page loaded again mid-game names the same places.
  C.slots = function (name, ids) {
    var row = [];
    try { row = JSON.parse(localStorage.getItem('slots_' + name)) || []; } catch (e) { /* no storage */ }
    if (!ids.every(function (id) { return row.indexOf(id) >= 0; })) {
      row = ids.slice();
      try { localStorage.setItem('slots_' + name, JSON.stringify(row)); } catch (e) { /* no storage */ }
    }
    return ids.map(function (id) { return row.indexOf(id); });
  };
  // A card or tile is open (can be taken) unless it carries a false "show".
  C.open = function (x) { return !('show' in x) || C.truthy(x.show); };
  C.chip = function (bg, text, hl) {
    return '<span class="chip' + (hl ? ' hl' : '') + '" style="background:' + bg + '">' +
      C.esc(text) + '</span>';
  };
  // A grid as a table: cell(col, row) gives {bg, t, hl} or null for an empty cell.
  C.grid = function (cols, rows, cell) {
    var h = '<table class="grid">';
    for (var r = 0; r < rows; r++) {
      h += '<tr>';
      for (var c = 0; c < cols; c++) {
        var x = cell(c, r) || {};
        h += '<td class="' + (x.hl ? 'hl' : '') + '" style="background:' + (x.bg || '#222') + '">' +
          C.esc(x.t == null ? '' : x.t) + '</td>';
      }
      h += '</tr>';
    }
    return h + '</table>';
  };
  // A JSON asset read synchronously (file:///android_asset/ pages); null when unreadable.
  C.loadJson = function (url) {
    try {
      var x = new XMLHttpRequest();
      x.open('GET', url, false);
      x.send(null);
      return x.responseText ? JSON.parse(x.responseText) : null;
    } catch (e) {
      return null;
    }
  };
  // The page for one state: the words, the board (modes full and board), the next row (full).
  C.render = function (state, mode, env) {
    var game = state && state.game, fn = C.games[game], out;
    try {
      out = fn ? fn(state.data || {}, env || {}) : {say: 'Подсказок для этой игры нет'};
    } catch (e) {
      out = {say: 'Состояние не разобрано: ' + e.message};
    }
    var h = '';
    C.list(state && state.warnings).forEach(function (w) { h += '<p class="warn">⚠ ' + C.esc(w) + '</p>'; });
    h += '<p class="say">' + C.esc(out.say) + '</p>';
    if (mode !== 'text' && out.board) h += '<div class="board">' + out.board + '</div>';
    if (mode === 'full' && out.next) h += '<div class="next">' + out.next + '</div>';
    return {say: out.say, html: h, marks: out.marks || C.marks(game)};
  };
  return C;
})();

function show(stateJson, mode) {
  var state;
  try {
    state = JSON.parse(stateJson);
  } catch (e) {
    state = {game: null, data: null, warnings: ['состояние не прочитано']};
  }
  var r = HintCommon.render(state, mode);
  var app = typeof document !== 'undefined' && document.getElementById('app');
  if (app) app.innerHTML = r.html;
  if (typeof window !== 'undefined' && window.Bridge) window.Bridge.marks(JSON.stringify(r.marks));
  return r;
}

if (typeof module !== 'undefined') {
  HintCommon.show = show;
  module.exports = HintCommon;
}
