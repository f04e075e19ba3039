// Solitaire (peaks): an open table card one rank above or below the open card (solitaireCard),
// else a card from the deck (ownCardList). A card's rank is cardBaseId % 100 (1 = ace .. 13 =
// king; 14..52 count on by suits); a table card is open unless its "show" is false.
(function (C) {
  var NAMES = ['?', 'A', '2', '3', '4', '5', '6', '7', '8', '9', '10', 'J', 'Q', 'K'];

  function rank(card) {
    var r = Number(C.obj(card).cardBaseId) % 100 || 0;
    return r > 13 ? (r - 1) % 13 + 1 : r;
  }

  function name(card) { return NAMES[rank(card)] || '?'; }

  // The table card to play, 'deck', or null when there is no move.
  function pick(data) {
    var open = rank(data.solitaireCard);
    var card = C.list(data.waitCardList).filter(function (c) {
      return C.open(c) && open && Math.abs(rank(c) - open) === 1;
    })[0];
    return card || (C.list(data.ownCardList).length ? 'deck' : null);
  }

  function hint(data) {
    var p = pick(data), say, marks = [], stock = C.list(data.ownCardList).length;
    if (C.truthy(data.win)) { say = 'Расклад собран'; p = null; }
    else if (p === 'deck') {
      say = 'Возьмите карту из колоды (в колоде ' + stock + ')';
      marks = [{kind: 'deck', primary: true}];
    } else if (p) {
      say = 'Положите ' + name(p) + ' (колонка ' + (Number(p.cardColumn) || 0) + ', ряд ' +
        (Number(p.cardFloor) || 0) + ') на открытую ' + name(data.solitaireCard);
    } else say = 'Ходов нет: подходящих карт и колоды нет';
    var floors = 1, board = '';
    C.list(data.waitCardList).forEach(function (c) {
      var f = Number(c.cardFloor) || 0;
      floors = Math.max(floors, f + 1);
      board += '<span class="card' + (c === p ? ' hl' : '') + '" style="left:' + (Number(c.cardColumn) || 0) * 24 +
        'px;top:' + f * 30 + 'px">' + (C.open(c) ? name(c) : '▒') + '</span>';
    });
    board = '<div class="table" style="height:' + (floors * 30 + 20) + 'px">' + board + '</div>';
    var next = 'Открыта: ' + C.chip('#455a64', data.solitaireCard ? name(data.solitaireCard) : '—') +
      ' Колода: ' + C.chip('#333', stock, p === 'deck');
    return {say: say, board: board, next: next, marks: C.marks('solitaire', {}, marks)};
  }

  C.games.solitaire = hint;
  if (typeof module !== 'undefined') module.exports = {rank: rank, pick: pick, hint: hint};
})(typeof module !== 'undefined' ? require('./common.js') : HintCommon);
