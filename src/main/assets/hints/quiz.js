// Quiz: the right answer of the current question, learned from the history of answers marked
// right or wrong ({id, chosen, right}). What was learned is kept in localStorage ("quiz_answers":
// question id → {right, wrong: [...]}), so it outlives the tracker's history.
(function (C) {
  var KEY = 'quiz_answers';

  function learn(storage, data) {
    var known = {};
    try { known = JSON.parse((storage && storage.getItem(KEY)) || '{}') || {}; } catch (e) { known = {}; }
    C.list(data.history).forEach(function (h) {
      if (!h || h.id == null || h.chosen == null) return;
      var k = known[h.id] = known[h.id] || {wrong: []};
      if (h.right) k.right = h.chosen;
      else if (k.wrong.indexOf(h.chosen) < 0) k.wrong.push(h.chosen);
    });
    if (storage) storage.setItem(KEY, JSON.stringify(known));
    return known;
  }

  // The right answer when known (a yes/no answer marked wrong gives the other one), else undefined.
  function answer(known, id) {
    var k = known[id];
    if (!k) return undefined;
    if ('right' in k) return k.right;
    if (k.wrong.indexOf(true) >= 0) return false;
    if (k.wrong.indexOf(false) >= 0) return true;
    return undefined;
  }

  function word(v) { return v === true ? 'да' : v === false ? 'нет' : String(v); }

  function hint(data, env) {
    var storage = env.storage;
    if (storage === undefined) try { storage = localStorage; } catch (e) { storage = null; }
    var known = learn(storage, data), id = data.questionId, a = answer(known, id), say;
    var wrong = id != null && known[id] ? known[id].wrong : [];
    if (id == null || id < 0) say = 'Вопроса нет';
    else if (a !== undefined) say = 'Вопрос ' + id + ': верный ответ — ' + word(a);
    else say = 'Вопрос ' + id + ': ответ пока неизвестен' +
      (wrong.length ? ' (неверные: ' + wrong.map(word).join(', ') + ')' : '');
    var board = '<p>Верно ' + C.esc(data.correct) + ' из ' + C.esc(data.answered) + '</p>';
    if (a !== undefined) board += C.chip('#2e7d32', '✓ ' + word(a), true);
    wrong.forEach(function (w) { board += C.chip('#b71c1c', '✗ ' + word(w)); });
    return {say: say, board: board, marks: C.marks('quiz')};
  }

  C.games.quiz = hint;
  if (typeof module !== 'undefined') module.exports = {learn: learn, answer: answer, hint: hint};
})(typeof module !== 'undefined' ? require('./common.js') : HintCommon);
