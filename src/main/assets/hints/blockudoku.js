// Block Sudoku 9×9: the offered piece and its placement that clear the most rows, columns and
// 3×3 boxes, then leave the fewest single holes. Filled cells are the "row_col" keys of blockMap;
// a piece's shape is blockudoku_shapes.json[id] (id - 900 for ids above 900): [column, row] offsets
// from the cell it is dropped on. A piece is named by its slot (C.slots): placed ones leave the map.
(function (C) {
  var UNITS = [];
  for (var i = 0; i < 9; i++) {
    var row = [], col = [], box = [];
    for (var j = 0; j < 9; j++) {
      row.push(i * 9 + j);
      col.push(j * 9 + i);
      box.push((Math.floor(i / 3) * 3 + Math.floor(j / 3)) * 9 + (i % 3) * 3 + j % 3);
    }
    UNITS.push(row, col, box);
  }

  function shapeOf(piece, shapes) {
    var id = Number(C.obj(piece).id);
    return (id > 900 && shapes[id - 900]) || shapes[id] || null;
  }

  function filled(blockMap) {
    var f = [];
    for (var i = 0; i < 81; i++) f.push(false);
    Object.keys(C.obj(blockMap)).forEach(function (k) {
      var p = k.split('_'), r = Number(p[0]), c = Number(p[1]);
      if (p.length === 2 && r >= 0 && r < 9 && c >= 0 && c < 9) f[r * 9 + c] = true;
    });
    return f;
  }

  // Empty cells whose four sides are all filled or the edge.
  function holes(f) {
    var n = 0;
    for (var i = 0; i < 81; i++) {
      var r = Math.floor(i / 9), c = i % 9;
      if (!f[i] && (r === 0 || f[i - 9]) && (r === 8 || f[i + 9]) && (c === 0 || f[i - 1]) && (c === 8 || f[i + 1])) n++;
    }
    return n;
  }

  // {slot, cells: [cell index], cleared, holes} of the best placement, or null.
  function best(data, shapes) {
    var base = filled(data.blockMap), found = null;
    Object.keys(C.obj(data.blockBaseDtoMap)).forEach(function (key, slot) {
      var shape = shapeOf(data.blockBaseDtoMap[key], shapes);
      if (!shape) return;
      for (var at = 0; at < 81; at++) {
        var cells = [], ok = true;
        shape.forEach(function (o) {
          var r = Math.floor(at / 9) + o[1], c = at % 9 + o[0];
          if (r < 0 || r > 8 || c < 0 || c > 8 || base[r * 9 + c]) ok = false;
          else cells.push(r * 9 + c);
        });
        if (!ok) continue;
        var f = base.slice();
        cells.forEach(function (x) { f[x] = true; });
        var full = UNITS.filter(function (u) { return u.every(function (x) { return f[x]; }); });
        full.forEach(function (u) { u.forEach(function (x) { f[x] = false; }); });
        var h = holes(f);
        if (!found || full.length > found.cleared || (full.length === found.cleared && h < found.holes))
          found = {slot: slot, cells: cells, cleared: full.length, holes: h};
      }
    });
    return found;
  }

  function pieceHtml(shape, hl) {
    if (!shape) return C.chip('#555', '?', hl);
    var w = 1, h = 1, minC = 0, minR = 0;
    shape.forEach(function (o) { minC = Math.min(minC, o[0]); minR = Math.min(minR, o[1]); });
    shape.forEach(function (o) { w = Math.max(w, o[0] - minC + 1); h = Math.max(h, o[1] - minR + 1); });
    return '<span class="piece' + (hl ? ' hl' : '') + '">' + C.grid(w, h, function (c, r) {
      var on = shape.some(function (o) { return o[0] - minC === c && o[1] - minR === r; });
      return on ? {bg: '#1e88e5'} : null;
    }) + '</span>';
  }

  function hint(data, env) {
    var shapes = env.shapes || (C.shapes = C.shapes || C.loadJson('../blockudoku_shapes.json')) || {};
    var keys = Object.keys(C.obj(data.blockBaseDtoMap)), b = best(data, shapes), say, marks = [];
    if (!keys.length) say = 'Фигур нет';
    else if (!Object.keys(shapes).length) say = 'Формы фигур не загружены';
    else if (!b) say = 'Ни одна фигура не помещается';
    else {
      var top = Math.min.apply(null, b.cells.map(function (x) { return Math.floor(x / 9); }));
      var left = Math.min.apply(null, b.cells.map(function (x) { return x % 9; }));
      var at = C.slots('blockudoku', keys)[b.slot];
      say = 'Фигуру ' + (at + 1) + ' — от строки ' + (top + 1) + ', колонки ' + (left + 1) +
        ': линий и квадратов ' + b.cleared + ', одиночных дыр ' + b.holes;
      marks = [{kind: 'slot', i: at, primary: true}].concat(b.cells.map(function (x) {
        return {kind: 'cell', col: x % 9, row: Math.floor(x / 9)};
      }));
    }
    var f = filled(data.blockMap);
    var board = C.grid(9, 9, function (c, r) {
      var x = r * 9 + c, on = b && b.cells.indexOf(x) >= 0;
      return {bg: f[x] ? '#1e88e5' : on ? '#2e7d32' : (Math.floor(r / 3) + Math.floor(c / 3)) % 2 ? '#2a2a2a' : '#1c1c1c', hl: on};
    }) + '<p>Очки: ' + C.esc(data.passScore == null ? '—' : data.passScore) + '</p>';
    var next = 'Фигуры: ' + keys.map(function (k, i) {
      return pieceHtml(shapeOf(data.blockBaseDtoMap[k], shapes), b && b.slot === i);
    }).join(' ');
    return {say: say, board: board, next: next, marks: C.marks('blockudoku', {}, marks)};
  }

  C.games.blockudoku = hint;
  if (typeof module !== 'undefined') module.exports = {best: best, holes: holes, hint: hint};
})(typeof module !== 'undefined' ? require('./common.js') : HintCommon);
