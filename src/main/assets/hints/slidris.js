// Slidris (8×10, row 0 at the top): a sideways slide of one block after which the blocks fall
// and a row is full. A block of content.blocks is {id, pos, len (or width)} as the move {id, pos}
// names it: pos is the cell row * 8 + col; with a "row" field, pos (or col) is the column.
(function (C) {
  var COLS = 8, ROWS = 10;

  function blocks(content) {
    return C.list(content.blocks).map(function (b) {
      var pos = Number(b.pos) || 0, row = 'row' in b ? Number(b.row) || 0 : Math.floor(pos / COLS);
      return {id: b.id, row: row, col: Number('col' in b ? b.col : 'row' in b ? pos : pos % COLS) || 0,
        len: Number('len' in b ? b.len : b.width) || 1};
    });
  }

  function occupied(bs, skip) {
    var f = {};
    bs.forEach(function (b) {
      if (b === skip) return;
      for (var i = 0; i < b.len; i++) f[b.row + ',' + (b.col + i)] = true;
    });
    return f;
  }

  function free(f, row, col, len) {
    for (var i = 0; i < len; i++) if (f[row + ',' + (col + i)]) return false;
    return true;
  }

  // Drops every block as far as it goes; returns how many rows are then full.
  function settle(bs) {
    for (var moved = true; moved;) {
      moved = false;
      bs.slice().sort(function (a, b) { return b.row - a.row; }).forEach(function (b) {
        var f = occupied(bs, b);
        while (b.row + 1 < ROWS && free(f, b.row + 1, b.col, b.len)) {
          b.row++;
          moved = true;
        }
      });
    }
    var f = occupied(bs), full = 0;
    for (var r = 0; r < ROWS; r++) {
      var n = 0;
      for (var c = 0; c < COLS; c++) if (f[r + ',' + c]) n++;
      if (n === COLS) full++;
    }
    return full;
  }

  // {block, to, rows} of the first slide that fills the most rows, or null.
  function best(content) {
    var bs = blocks(content), found = null;
    bs.forEach(function (b, k) {
      var f = occupied(bs, b);
      [-1, 1].forEach(function (d) {
        for (var to = b.col + d; to >= 0 && to + b.len <= COLS; to += d) {
          if (f[b.row + ',' + (d < 0 ? to : to + b.len - 1)]) break;
          var copy = bs.map(function (x) { return {id: x.id, row: x.row, col: x.col, len: x.len}; });
          copy[k].col = to;
          var rows = settle(copy);
          if (rows && (!found || rows > found.rows)) found = {block: b, to: to, rows: rows};
        }
      });
    });
    return found;
  }

  function hint(data) {
    var content = C.obj(data.content), bs = blocks(content), b = best(content), say, marks = [];
    if (!bs.length) say = 'Блоков нет';
    else if (!b) say = 'Ни один сдвиг не заполняет ряд';
    else {
      say = 'Сдвиньте блок в ряду ' + (b.block.row + 1) + ' с колонки ' + (b.block.col + 1) + ' на колонку ' +
        (b.to + 1) + ': заполнится рядов ' + b.rows;
      marks = [{kind: 'cell', col: b.block.col, row: b.block.row, primary: true},
        {kind: 'arrow', col: b.block.col, row: b.block.row, toCol: b.to, toRow: b.block.row}];
    }
    var at = {};
    bs.forEach(function (x) { for (var i = 0; i < x.len; i++) at[x.row + ',' + (x.col + i)] = x; });
    var board = C.grid(COLS, ROWS, function (c, r) {
      var x = at[r + ',' + c];
      return x ? {bg: C.colour(x.len + 1), hl: b && b.block.row === x.row && b.block.col === x.col} : null;
    });
    return {say: say, board: board, marks: C.marks('slidris', {}, marks)};
  }

  C.games.slidris = hint;
  if (typeof module !== 'undefined') module.exports = {best: best, hint: hint};
})(typeof module !== 'undefined' ? require('./common.js') : HintCommon);
