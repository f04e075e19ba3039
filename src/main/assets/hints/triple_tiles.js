// Triple Tiles: the open tile whose kind (configId) already has the most copies in the tray,
// unless taking it fills the tray (7 tiles, no triple). Tray tiles are the cards of type 3; a
// board tile is open unless its "show" is false.
(function (C) {
  var TRAY = 7;

  // {tile, copies} or null when no open tile can be taken safely.
  function pick(data) {
    var cards = C.list(data.cards), tray = cards.filter(function (t) { return t.type === 3; }), found = null;
    cards.forEach(function (t) {
      if (t.type === 3 || !C.open(t)) return;
      var copies = C.truthy(t.configId) ? tray.filter(function (x) { return x.configId === t.configId; }).length : 0;
      if (copies < 2 && tray.length + 1 >= TRAY) return;
      if (!found || copies > found.copies) found = {tile: t, copies: copies};
    });
    return found;
  }

  function hint(data) {
    var cards = C.list(data.cards), p = pick(data), say;
    var tray = cards.filter(function (t) { return t.type === 3; });
    var open = cards.filter(function (t) { return t.type !== 3 && C.open(t); });
    if (!open.length) say = 'Свободных плиток нет';
    else if (!p) say = 'Безопасного хода нет: лоток заполнится';
    else say = 'Берите плитку вида ' + p.tile.configId + ' (id ' + p.tile.id + '): в лотке таких ' + p.copies;
    var board = cards.filter(function (t) { return t.type !== 3; }).map(function (t) {
      return '<span style="opacity:' + (C.open(t) ? 1 : 0.35) + '">' +
        C.chip(C.colour(t.configId), t.configId, p && p.tile === t) + '</span>';
    }).join('');
    var next = 'Лоток (' + tray.length + '/' + TRAY + '): ' + tray.map(function (t) {
      return C.chip(C.colour(t.configId), t.configId);
    }).join('');
    return {say: say, board: board, next: next, marks: C.marks('triple_tiles')};
  }

  C.games.triple_tiles = hint;
  if (typeof module !== 'undefined') module.exports = {pick: pick, hint: hint};
})(typeof module !== 'undefined' ? require('./common.js') : HintCommon);
