// Hexa Sort: the waiting stack and the empty cell whose neighbours share its top colour most
// often (each such neighbour is one pour). Cells 1..42, 7 to a column, odd columns half a row
// higher (BoardHints$Ref.hexRaw); layers are listed bottom first, the last one is the top. A
// stack is named by its place (C.slots): the tracker drops placed stacks from waits.
(function (C) {
  function neighbours(cell) {
    var col = Math.floor((cell - 1) / 7), row = (cell - 1) % 7, up = col % 2 === 0 ? 0 : -1, out = [];
    [[0, -1], [0, 1], [-1, up], [-1, up + 1], [1, up], [1, up + 1]].forEach(function (d) {
      var c = col + d[0], r = row + d[1];
      if (c >= 0 && c < 6 && r >= 0 && r < 7) out.push(c * 7 + r + 1);
    });
    return out;
  }

  function top(stack) {
    var l = C.list(stack && stack.layers);
    return l.length ? C.obj(l[l.length - 1]) : null;
  }

  // {wait, cell, pours} of the best placement, or null when no wait or no empty cell exists.
  function best(content) {
    var cells = C.list(content.cells), waits = C.list(content.waits);
    var lockCells = C.obj(content.lockScoreCells), lockCards = C.obj(content.lockScoreCards);
    var byCell = {};
    C.list(content.cards).forEach(function (k) { if (top(k)) byCell[k.cellId] = k; });
    // A stack takes part in pours when neither its cell nor its card is locked (as HexaTracker).
    function active(cell) {
      var k = byCell[cell];
      return k && !C.truthy(lockCells[cell]) && !C.truthy(lockCards[k.id]);
    }
    var found = null;
    waits.forEach(function (w, i) {
      var t = top(w);
      if (!t) return;
      cells.forEach(function (cell) {
        if (byCell[cell] || C.truthy(lockCells[cell])) return;
        var pours = neighbours(cell).filter(function (n) {
          return cells.indexOf(n) >= 0 && active(n) && top(byCell[n]).colour === t.colour;
        }).length;
        if (!found || pours > found.pours) found = {wait: i, cell: cell, pours: pours};
      });
    });
    return found;
  }

  function stackHtml(w, hl) {
    var h = '<span class="stack' + (hl ? ' hl' : '') + '">';
    C.list(w.layers).slice().reverse().forEach(function (l) { h += C.chip(C.colour(l.colour), l.count); });
    return h + '</span>';
  }

  function hint(data) {
    var content = C.obj(data.content), cells = C.list(content.cells), b = best(content);
    var say, marks = [];
    if (!C.list(content.waits).length) say = 'Ожидающих стопок нет';
    else if (!b) say = 'Свободных клеток нет';
    else if (!b.pours) say = 'Ни одна клетка не даёт переливов';
    else {
      var at = C.slots('hexa_sort', C.list(content.waits).map(function (w) { return C.obj(w).id; }))[b.wait];
      say = 'Стопку ' + (at + 1) + ' — в клетку ' + b.cell + ': переливов ' + b.pours;
      marks = [{kind: 'wait', i: at, primary: true}, {kind: 'hex', cell: b.cell}];
    }
    var byCell = {}, board = '<div class="hex">';
    C.list(content.cards).forEach(function (k) { byCell[k.cellId] = k; });
    cells.forEach(function (cell) {
      var col = Math.floor((cell - 1) / 7), row = (cell - 1) % 7, t = top(byCell[cell]);
      board += '<span class="hx' + (b && b.pours && b.cell === cell ? ' hl' : '') + '" style="left:' +
        col * 36 + 'px;top:' + (row * 32 + (col % 2 ? 0 : 16)) + 'px;background:' +
        (t ? C.colour(t.colour) : '#222') + '">' + (t ? C.esc(t.count) : '') + '</span>';
    });
    board += '</div><p>Очки: ' + C.esc(content.score == null ? '—' : content.score) + '</p>';
    var next = 'Ждут: ';
    C.list(content.waits).forEach(function (w, i) { next += stackHtml(w, b && b.pours && b.wait === i); });
    return {say: say, board: board, next: next, marks: C.marks('hexa_sort', {cells: cells}, marks)};
  }

  C.games.hexa_sort = hint;
  if (typeof module !== 'undefined') module.exports = {neighbours: neighbours, best: best, hint: hint};
})(typeof module !== 'undefined' ? require('./common.js') : HintCommon);
