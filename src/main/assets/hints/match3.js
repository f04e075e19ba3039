// Match-3: the swap of two neighbouring elements (right or down) that makes the longest line of
// three or more of one colorId. Elements are {row, col, colorId, ...} of the tracked board.
(function (C) {
  function line(at, r, c) {
    var k = at(r, c), best = 1;
    if (!k) return 0;
    [[0, 1], [1, 0]].forEach(function (d) {
      var n = 1, i;
      for (i = 1; at(r + d[0] * i, c + d[1] * i) === k; i++) n++;
      for (i = 1; at(r - d[0] * i, c - d[1] * i) === k; i++) n++;
      best = Math.max(best, n);
    });
    return best;
  }

  // {a: [row, col], b: [row, col], len} of the best swap, or null when no swap makes a line of 3.
  function best(data) {
    var rows = Number(data.rows) || 0, cols = Number(data.cols) || 0, colour = {};
    C.list(data.elems).forEach(function (e) { if (C.truthy(e.colorId)) colour[e.row + ',' + e.col] = e.colorId; });
    var found = null;
    for (var r = 0; r < rows; r++) {
      for (var c = 0; c < cols; c++) {
        [[r, c + 1], [r + 1, c]].forEach(function (b) {
          var ka = r + ',' + c, kb = b[0] + ',' + b[1];
          if (!(ka in colour) || !(kb in colour) || colour[ka] === colour[kb]) return;
          var swapped = function (y, x) {
            var k = y + ',' + x;
            return colour[k === ka ? kb : k === kb ? ka : k];
          };
          var len = Math.max(line(swapped, r, c), line(swapped, b[0], b[1]));
          if (len >= 3 && (!found || len > found.len)) found = {a: [r, c], b: b, len: len};
        });
      }
    }
    return found;
  }

  function hint(data) {
    var rows = Number(data.rows) || 0, cols = Number(data.cols) || 0, b = best(data), say, marks = [];
    if (!b) say = 'Нет обмена, который собирает три в ряд';
    else {
      say = 'Поменяйте строку ' + (b.a[0] + 1) + ', колонку ' + (b.a[1] + 1) + ' с ' +
        (b.b[0] === b.a[0] ? 'соседом справа' : 'соседом снизу') + ': линия из ' + b.len;
      marks = [{kind: 'cell', col: b.a[1], row: b.a[0], primary: true},
        {kind: 'arrow', col: b.a[1], row: b.a[0], toCol: b.b[1], toRow: b.b[0]}];
    }
    var at = {};
    C.list(data.elems).forEach(function (e) { at[e.row + ',' + e.col] = e; });
    var board = C.grid(cols, rows, function (c, r) {
      var e = at[r + ',' + c], hl = b && ((b.a[0] === r && b.a[1] === c) || (b.b[0] === r && b.b[1] === c));
      return e ? {bg: C.colour(e.colorId), t: C.truthy(e.colorId) ? '' : '▪', hl: hl} : null;
    });
    if (data.maxCount != null) board += '<p>Ходов: ' + C.esc(data.count) + ' из ' + C.esc(data.maxCount) + '</p>';
    return {say: say, board: board, marks: C.marks('match3', {cols: cols, rows: rows}, marks)};
  }

  C.games.match3 = hint;
  if (typeof module !== 'undefined') module.exports = {best: best, hint: hint};
})(typeof module !== 'undefined' ? require('./common.js') : HintCommon);
