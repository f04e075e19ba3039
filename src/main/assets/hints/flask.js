// Flasks (colour sort): the first pour of a solution found by a bounded depth-first search, else
// a legal pour. A bottle's colors run from the top (first) to the bottom (last), as MiniGames
// aligns a move's colours with the known ones from the end; 0 is a colour not shown yet. A pour
// moves the top run of one colour onto an empty bottle or the same top colour, as far as it fits.
(function (C) {
  var LIMIT = 20000; // states a search may visit

  function capacity(bottles) {
    var cap = 0, count = {};
    bottles.forEach(function (b) {
      cap = Math.max(cap, b.length);
      b.forEach(function (x) { if (x) count[x] = (count[x] || 0) + 1; });
    });
    Object.keys(count).forEach(function (k) { cap = Math.max(cap, count[k]); });
    return cap;
  }

  // Legal pours [from, to, amount]; pours onto a matching top come before pours into empty ones.
  function pours(s, cap) {
    var out = [], empty = [];
    s.forEach(function (a, i) {
      var t = a[0], run = 0;
      if (!t) return;
      while (run < a.length && a[run] === t) run++;
      s.forEach(function (b, j) {
        if (i === j || b.length >= cap || (b.length && b[0] !== t)) return;
        if (!b.length && run === a.length) return; // a whole bottle into an empty one changes nothing
        (b.length ? out : empty).push([i, j, Math.min(run, cap - b.length)]);
      });
    });
    return out.concat(empty);
  }

  function apply(s, p) {
    var n = s.map(function (b) { return b.slice(); });
    var moved = n[p[0]].splice(0, p[2]);
    n[p[1]] = moved.concat(n[p[1]]);
    return n;
  }

  function solved(s) {
    var seen = {};
    return s.every(function (b) {
      if (!b.length) return true;
      var ok = b[0] && !seen[b[0]] && b.every(function (x) { return x === b[0]; });
      seen[b[0]] = true;
      return ok;
    });
  }

  // {from, to, moves} (moves: solution length, 0 when no solution was found) or null.
  function solve(bottles) {
    var start = bottles.map(function (b) { return C.list(b.colors).slice(); });
    var cap = capacity(start), visited = {}, nodes = 0, path = [];
    function key(s) { return s.map(function (b) { return b.join(','); }).sort().join('|'); }
    function dfs(s) {
      if (solved(s)) return true;
      if (++nodes > LIMIT || path.length > 200 || visited[key(s)]) return false;
      visited[key(s)] = true;
      var ps = pours(s, cap);
      for (var i = 0; i < ps.length; i++) {
        path.push(ps[i]);
        if (dfs(apply(s, ps[i]))) return true;
        path.pop();
      }
      return false;
    }
    if (solved(start)) return null;
    if (dfs(start)) return {from: path[0][0], to: path[0][1], moves: path.length};
    var legal = pours(start, cap)[0];
    return legal ? {from: legal[0], to: legal[1], moves: 0} : null;
  }

  function hint(data) {
    var bottles = C.list(data.bottles).map(C.obj), n = bottles.length, p = solve(bottles), say, marks = [];
    var done = solved(bottles.map(function (b) { return C.list(b.colors); }));
    if (!n) say = 'Колб нет';
    else if (done) say = 'Всё разлито по цветам';
    else if (!p) say = 'Переливать нечего';
    else {
      say = 'Перелейте из колбы ' + (p.from + 1) + ' в колбу ' + (p.to + 1) +
        (p.moves ? ' (ходов до решения: ' + p.moves + ')' : ' (решение не найдено, ход допустимый)');
      marks = [{kind: 'tube', i: p.from, primary: true, label: '1'}, {kind: 'tube', i: p.to, label: '2'}];
    }
    var board = '';
    bottles.forEach(function (b, i) {
      var hl = p && !done && (p.from === i || p.to === i);
      board += '<span class="tube' + (hl ? ' hl' : '') + '">' + C.list(b.colors).map(function (x) {
        return C.chip(C.colour(x), x ? '' : '?');
      }).join('') + '<i>' + (i + 1) + '</i></span>';
    });
    return {say: say, board: board, marks: C.marks('flask', {base: n, target: n}, marks)};
  }

  C.games.flask = hint;
  if (typeof module !== 'undefined') module.exports = {solve: solve, hint: hint};
})(typeof module !== 'undefined' ? require('./common.js') : HintCommon);
