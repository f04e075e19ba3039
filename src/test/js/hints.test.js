// Hint pages (src/main/assets/hints): each game's move and marks for boards shaped as MiniGames
// builds them, the words for a board without a move, and show() as OverlayService calls it.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');

const DIR = path.join(__dirname, '../../main/assets/hints');
const GAMES = ['hexa_sort', 'blockudoku', 'flask', 'solitaire', 'match3', 'triple_tiles', 'slidris', 'vault', 'quiz'];
const store = () => {
  const m = {};
  return {getItem: (k) => (k in m ? m[k] : null), setItem: (k, v) => { m[k] = String(v); }};
};
global.localStorage = store(); // the WebView's, for the pages' memory
const C = require(path.join(DIR, 'common.js'));
const H = {};
GAMES.forEach((g) => { H[g] = require(path.join(DIR, g + '.js')); });

const marks = (tpl, params, list) => ({tpl, params, marks: list});
const say = (g, data, env) => H[g].hint(data, env || {}).say;

test('show() renders by mode and sends the marks through the Bridge; every page loads its scripts', () => {
  const sent = [];
  const app = {innerHTML: ''};
  global.window = {Bridge: {marks: (json) => sent.push(JSON.parse(json))}};
  global.document = {getElementById: (id) => (id === 'app' ? app : null)};
  try {
    const state = {game: 'flask', warnings: ['поле могло разойтись'],
      data: {bottles: [{id: 11, colors: [1, 2]}, {id: 12, colors: [2, 1]}, {id: 13, colors: []}], sn: 4, lastMove: null}};
    C.show(JSON.stringify(state), 'full');
    assert.match(app.innerHTML, /Перелейте из колбы 1 в колбу 3 \(ходов до решения: 3\)/);
    assert.match(app.innerHTML, /поле могло разойтись/);
    assert.match(app.innerHTML, /class="tube/);
    assert.deepStrictEqual(sent[0], marks('flask', {base: 3, target: 3},
      [{kind: 'tube', i: 0, primary: true, label: '1'}, {kind: 'tube', i: 2, label: '2'}]));
    C.show(JSON.stringify(state), 'text');
    assert.doesNotMatch(app.innerHTML, /class="tube/);
    assert.strictEqual(sent.length, 2);
    C.show(JSON.stringify({game: 'tidy_master', data: {}, warnings: []}), 'full');
    assert.match(app.innerHTML, /Подсказок для этой игры нет/);
    assert.deepStrictEqual(sent[2].marks, []);
    const demo = JSON.parse(fs.readFileSync(path.join(DIR, 'demo.json'), 'utf8'));
    assert.ok(GAMES.includes(demo.game) && Array.isArray(demo.warnings));
    assert.match(C.show(JSON.stringify(demo), 'full').say, /^Перелейте/);
  } finally {
    delete global.window;
    delete global.document;
  }
  GAMES.forEach((g) => {
    const html = fs.readFileSync(path.join(DIR, g + '.html'), 'utf8');
    const srcs = [...html.matchAll(/src="([^"]+)"/g)].map((m) => m[1]);
    assert.deepStrictEqual(srcs, ['common.js', g + '.js'], g);
    assert.ok(html.includes('id="app"'), g);
    assert.strictEqual(C.games[g], H[g].hint, g);
  });
});

test('hexa_sort: the wait and empty cell with the most same-colour neighbours (odd columns higher)', () => {
  const stack = (colour, count) => ({layers: [{colour: 9, count: 3}, {colour, count}]});
  const cells = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14];
  const content = {cells, score: 0, refreshs: [], lockScoreCells: {8: 40}, tracked: true,
    cards: [{id: 1, cellId: 1, ...stack(7, 2)}, {id: 2, cellId: 2, ...stack(7, 1)}, {id: 3, cellId: 3, ...stack(5, 1)},
      {id: 4, cellId: 8, ...stack(7, 4)}],
    waits: [{id: 20, ...stack(5, 2)}, {id: 21, ...stack(7, 3)}]};
  // Cell 9 (column 1, row 1) touches 1 and 2 (and locked 8); cell 10 touches 2 and 3 only.
  const h = H.hexa_sort.hint({content, result: 0});
  assert.strictEqual(h.say, 'Стопку 2 — в клетку 9: переливов 2');
  assert.deepStrictEqual(h.marks, marks('hexa_sort', {cells},
    [{kind: 'wait', i: 1, primary: true}, {kind: 'hex', cell: 9}]));
  // Stack 20, placed, leaves the decoded waits, and its place stays empty: 21 is still the second.
  content.waits = content.waits.slice(1);
  assert.deepStrictEqual(H.hexa_sort.hint({content, result: 0}).marks.marks[0], {kind: 'wait', i: 1, primary: true});
  // The page loaded again (fresh scripts, the same storage) still knows the empty place.
  delete require.cache[require.resolve(path.join(DIR, 'common.js'))];
  delete require.cache[require.resolve(path.join(DIR, 'hexa_sort.js'))];
  assert.strictEqual(require(path.join(DIR, 'hexa_sort.js')).hint({content, result: 0}).marks.marks[0].i, 1);
  content.cards = cells.map((c) => ({id: c, cellId: c, ...stack(c, 1)}));
  assert.strictEqual(say('hexa_sort', {content, result: 0}), 'Свободных клеток нет');
});

test('blockudoku: most lines cleared, then fewest single holes; no room says so', () => {
  const shapes = {1: [[0, 0], [1, 0], [2, 0]], 2: [[0, 0], [0, 1]], 3: [[0, 0]]};
  const map = (cells) => Object.fromEntries(cells.map(([r, c]) => [r + '_' + c, 1]));
  const data = {blockMap: map([[0, 0], [0, 1], [0, 2], [0, 3], [0, 4], [0, 5]]),
    blockBaseDtoMap: {a: {id: 902}, b: {id: 1}}, passScore: 30, tracked: true};
  const h = H.blockudoku.hint(data, {shapes});
  assert.strictEqual(h.say, 'Фигуру 2 — от строки 1, колонки 7: линий и квадратов 1, одиночных дыр 0');
  assert.deepStrictEqual(h.marks, marks('blockudoku', {}, [{kind: 'slot', i: 1, primary: true},
    {kind: 'cell', col: 6, row: 0}, {kind: 'cell', col: 7, row: 0}, {kind: 'cell', col: 8, row: 0}]));
  delete data.blockBaseDtoMap.a; // a placed figure leaves the map, and its slot stays empty
  assert.match(say('blockudoku', data, {shapes}), /^Фигуру 2 — от строки 1, колонки 7/);
  // No line can be cleared: the single cell goes into the hole at row 9, column 9.
  const hole = H.blockudoku.best({blockMap: map([[8, 7], [7, 8]]), blockBaseDtoMap: {a: {id: 903}}}, shapes);
  assert.deepStrictEqual([hole.cells, hole.holes], [[80], 0]);
  const full = [];
  for (let i = 1; i < 81; i++) full.push([Math.floor(i / 9), i % 9]);
  assert.strictEqual(say('blockudoku', {blockMap: map(full), blockBaseDtoMap: {a: {id: 1}}}, {shapes}),
    'Ни одна фигура не помещается');
});

test('flask: without a solution a legal pour; with no pour the words say so', () => {
  const h = H.flask.hint({bottles: [{id: 1, colors: [1, 0]}, {id: 2, colors: []}], sn: 1});
  assert.strictEqual(h.say, 'Перелейте из колбы 1 в колбу 2 (решение не найдено, ход допустимый)');
  assert.deepStrictEqual(h.marks.marks, [{kind: 'tube', i: 0, primary: true, label: '1'}, {kind: 'tube', i: 1, label: '2'}]);
  const stuck = H.flask.hint({bottles: [{id: 1, colors: [1, 2]}, {id: 2, colors: [2, 1]}], sn: 1});
  assert.strictEqual(stuck.say, 'Переливать нечего');
  assert.deepStrictEqual(stuck.marks.marks, []);
});

test('match3: the swap making the longest line, as a frame and an arrow', () => {
  const rows = [[1, 1, 2, 1], [3, 4, 1, 3], [4, 3, 2, 4]];
  const elems = [];
  rows.forEach((line, row) => line.forEach((colorId, col) =>
    elems.push({row, col, colorId, elemType: 1, state: 0, direction: 0})));
  const data = {battleId: 5, passId: 1, maxCount: 20, rows: 3, cols: 4, elems, shapes: [], count: 2,
    clears: {}, collectTypes: {}, lastMove: null, result: null, tracked: true};
  // Right of (0,2) makes three; below it makes four.
  const h = H.match3.hint(data);
  assert.strictEqual(h.say, 'Поменяйте строку 1, колонку 3 с соседом снизу: линия из 4');
  assert.deepStrictEqual(h.marks, marks('match3', {cols: 4, rows: 3},
    [{kind: 'cell', col: 2, row: 0, primary: true}, {kind: 'arrow', col: 2, row: 0, toCol: 2, toRow: 1}]));
  data.elems = elems.map((e) => ({...e, colorId: e.row * 4 + e.col + 1}));
  assert.strictEqual(say('match3', data), 'Нет обмена, который собирает три в ряд');
});

test('solitaire: an open card a rank away, else the deck, else no move', () => {
  const data = {holderId: 1, gameId: 9701, passId: 3, playedCards: [], drawnCards: [], operaCardNum: 0,
    rewardsGot: 0, win: false, tracked: true,
    waitCardList: [{id: 1, cardBaseId: 109, cardColumn: 1, cardFloor: 0, show: false},
      {id: 2, cardBaseId: 207, cardColumn: 2, cardFloor: 1, show: true}],
    ownCardList: [{id: 9, cardBaseId: 301, cardFloor: 0}], solitaireCard: {id: 8, cardBaseId: 308}};
  const h = H.solitaire.hint(data);
  assert.strictEqual(h.say, 'Положите 7 (колонка 2, ряд 1) на открытую 8');
  assert.deepStrictEqual(h.marks, marks('solitaire', {}, []));
  data.solitaireCard = {id: 8, cardBaseId: 112};
  assert.deepStrictEqual(H.solitaire.hint(data).marks.marks, [{kind: 'deck', primary: true}]);
  data.ownCardList = [];
  assert.strictEqual(say('solitaire', data), 'Ходов нет: подходящих карт и колоды нет');
});

test('triple_tiles: the open tile with most copies in the tray, never filling it', () => {
  const tile = (id, configId, type, more) => ({id, configId, type, ...more});
  const data = {sn: 3, tracked: true, cards: [tile(1, 10, 1), tile(2, 12, 1), tile(3, 11, 1, {show: false}),
    tile(4, 11, 3), tile(5, 11, 3), tile(6, 12, 3), tile(7, 13, 3), tile(8, 14, 3), tile(9, 15, 3)]};
  // The tray holds 6: only a tile making a triple is safe, and the closed 11 cannot be taken.
  assert.strictEqual(say('triple_tiles', data), 'Безопасного хода нет: лоток заполнится');
  data.cards.push(tile(10, 11, 2, {pos: 1}));
  const h = H.triple_tiles.hint(data);
  assert.strictEqual(h.say, 'Берите плитку вида 11 (id 10): в лотке таких 2');
  assert.deepStrictEqual(h.marks, marks('triple_tiles', {}, []));
});

test('slidris: a slide after which the block falls into a row and fills it', () => {
  // pos is the cell row * 8 + col: rows 9 and 8.
  const content = {blocks: [{id: 1, pos: 72, len: 4}, {id: 2, pos: 76, len: 3}, {id: 3, pos: 67, len: 1}]};
  const h = H.slidris.hint({content, result: 0});
  assert.strictEqual(h.say, 'Сдвиньте блок в ряду 9 с колонки 4 на колонку 8: заполнится рядов 1');
  assert.deepStrictEqual(h.marks, marks('slidris', {}, [{kind: 'cell', col: 3, row: 8, primary: true},
    {kind: 'arrow', col: 3, row: 8, toCol: 7, toRow: 8}]));
  assert.strictEqual(say('slidris', {content: {blocks: [{id: 1, pos: 74, len: 2}]}}), 'Ни один сдвиг не заполняет ряд');
});

test('vault: not dug, not a bomb, where earlier runs of the level ended; a tie names no cell', () => {
  const run = (passId, grid) => ({passId, group: 2, grid, clicks: grid.length + 1, ts: 100});
  const but = (...left) => [...Array(16).keys()].map((i) => i + 1).filter((c) => !left.includes(c));
  const data = {actId: 1, passId: 7, winPassId: 9, group: 2, grid: [1, 2], buyCount: 0, clicks: 2,
    bomb: {type: 1, cells: [3]}, shovel: 501, shovels: 5, lastLevel: null, updated: 1.5,
    history: [run(7, but(8, 11)), run(7, but(8)), run(9, [8])]};
  const h = H.vault.hint(data);
  assert.strictEqual(h.say, 'Копайте клетку 8 (ряд 2, колонка 4): так кончались 2 из 2 прошлых прохождений. Лопат: 5');
  assert.deepStrictEqual(h.marks, marks('vault', {cols: 4, rows: 4}, [{kind: 'cell', col: 3, row: 1, primary: true}]));
  data.history = [run(7, but(8, 11))];
  const tie = H.vault.hint(data);
  assert.strictEqual(tie.say, 'Клетку не угадать: возможных 2 — 8, 11. Лопат: 5');
  assert.deepStrictEqual(tie.marks.marks, [{kind: 'cell', col: 3, row: 1}, {kind: 'cell', col: 2, row: 2}]);
  data.history = [run(7, [4])];
  assert.strictEqual(say('vault', data), 'Клетку не угадать: возможных 12. Лопат: 5');
  data.history = [run(9, [8])];
  const none = H.vault.hint(data);
  assert.strictEqual(none.say, 'Этот уровень раньше не проходили — подсказки нет. Лопат: 5');
  assert.deepStrictEqual(none.marks.marks, []);
});

test('quiz: answers learned from the history are kept in storage', () => {
  const storage = store();
  const q = (questionId, history) => ({actId: 4, questionId, answered: 3, correct: 1, chosen: null, rank: null, history, updated: 2.5});
  assert.strictEqual(say('quiz', q(6, [{id: 5, chosen: 2, right: true}, {id: 6, chosen: 1, right: false}]), {storage}),
    'Вопрос 6: ответ пока неизвестен (неверные: 1)');
  // A new run of the tracker has no history: the answer comes from storage.
  const h = H.quiz.hint(q(5, []), {storage});
  assert.strictEqual(h.say, 'Вопрос 5: верный ответ — 2');
  assert.deepStrictEqual(h.marks, marks('quiz', {}, []));
  assert.strictEqual(say('quiz', q(8, [{id: 8, chosen: true, right: false}]), {storage}), 'Вопрос 8: верный ответ — нет');
  assert.strictEqual(say('quiz', q(null, []), {storage}), 'Вопроса нет');
});
