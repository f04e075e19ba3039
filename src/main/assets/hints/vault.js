// Vault: the next cell to dig. Cells are numbered from 1, row by row, on a 4×4 field (larger when
// a cell number needs it). A candidate is not dug (grid) and not a shown bomb (bomb.cells); each
// earlier run of the same level (history: same passId and group) ended on a cell it had not dug,
// so the cell left undug by the most earlier runs is where they ended; a tie names no cell.
(function (C) {
  function size(data) {
    var max = 16;
    C.list(data.grid).concat(C.list(C.obj(data.bomb).cells)).forEach(function (x) { max = Math.max(max, Number(x) || 0); });
    return Math.ceil(Math.sqrt(max));
  }

  // {cells, runs, of} or null: the cells left undug by the most (runs) of the earlier runs of this level (of).
  function pick(data) {
    var n = size(data), dug = C.list(data.grid).map(Number), bombs = C.list(C.obj(data.bomb).cells).map(Number);
    var runs = C.list(data.history).filter(function (h) {
      return h && h.passId === data.passId && h.group === data.group;
    });
    var found = null;
    for (var cell = 1; cell <= n * n; cell++) {
      if (dug.indexOf(cell) >= 0 || bombs.indexOf(cell) >= 0) continue;
      var k = runs.filter(function (h) { return C.list(h.grid).map(Number).indexOf(cell) < 0; }).length;
      if (!found || k > found.runs) found = {cells: [cell], runs: k, of: runs.length};
      else if (k === found.runs) found.cells.push(cell);
    }
    if (found) found.cell = found.cells.length === 1 ? found.cells[0] : null;
    return found;
  }

  // The board mark of a cell; primary (green) only for the cell named as the answer.
  function mark(cell, n, primary) {
    var m = {kind: 'cell', col: (cell - 1) % n, row: Math.floor((cell - 1) / n)};
    if (primary) m.primary = true;
    return m;
  }

  function hint(data) {
    var n = size(data), p = pick(data), say, marks = [];
    if (!p) say = 'Копать нечего: все клетки открыты';
    else if (!p.of) { say = 'Этот уровень раньше не проходили — подсказки нет'; p = null; }
    else if (!p.cell) {
      // Several cells tie: none is the answer; a few are framed yellow.
      var few = p.cells.length <= 5;
      say = 'Клетку не угадать: возможных ' + p.cells.length + (few ? ' — ' + p.cells.join(', ') : '');
      if (few) marks = p.cells.map(function (c) { return mark(c, n); });
    } else {
      say = 'Копайте клетку ' + p.cell + ' (ряд ' + (Math.floor((p.cell - 1) / n) + 1) + ', колонка ' +
        ((p.cell - 1) % n + 1) + '): так кончались ' + p.runs + ' из ' + p.of + ' прошлых прохождений';
      marks = [mark(p.cell, n, true)];
    }
    if (data.shovels != null) say += '. Лопат: ' + data.shovels;
    var dug = C.list(data.grid).map(Number), bombs = C.list(C.obj(data.bomb).cells).map(Number);
    var board = C.grid(n, n, function (c, r) {
      var cell = r * n + c + 1;
      if (bombs.indexOf(cell) >= 0) return {bg: '#b71c1c', t: '✹'};
      if (dug.indexOf(cell) >= 0) return {bg: '#111', t: '·'};
      return {bg: p && p.cell === cell ? '#2e7d32' : '#5d4037', t: cell, hl: p && p.cell === cell};
    });
    return {say: say, board: board, marks: C.marks('vault', {cols: n, rows: n}, marks)};
  }

  C.games.vault = hint;
  if (typeof module !== 'undefined') module.exports = {pick: pick, hint: hint};
})(typeof module !== 'undefined' ? require('./common.js') : HintCommon);
