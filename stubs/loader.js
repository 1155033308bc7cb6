// Stand-in for the widget's loader script, served by stubs/StubServer.java. It plays the widget:
// binds to the host page's try-on button, posts "ready", and on a click shows a modal for the
// product and entry with sizes, Add to cart (through addToBagWithData), Share and Close.
(function () {
  function post(channel, body) {
    TalnebexAndroidBridge.postMessage(channel, JSON.stringify(body));
  }

  var button = document.querySelector('.js-talnebex-try-on');
  if (!button) {
    post('log', { type: 'error', message: 'loader: no try-on button' });
    return;
  }

  function el(tag, text, parent) {
    var node = document.createElement(tag);
    node.textContent = text;
    parent.appendChild(node);
    return node;
  }

  button.addEventListener('click', function (event) {
    event.preventDefault();
    var code = button.getAttribute('data-product-code');
    var entry = button.getAttribute('data-entry') || 'PRODUCT_DETAIL';
    var modal = el('div', '', document.body);
    modal.id = 'talnebex-modal';
    modal.style.cssText = 'position:fixed;inset:0;background:#fff;color:#111;padding:16px;font:16px sans-serif';
    el('h2', code + ' \u00b7 ' + entry, modal);
    var sizes = el('select', '', modal);
    sizes.id = 'talnebex-size';
    ['S', 'M', 'L'].forEach(function (size) { el('option', size, sizes); });
    var answer = el('p', '', modal);
    answer.id = 'talnebex-answer';
    el('button', 'Add to cart', modal).onclick = function () {
      answer.textContent = '\u2026';
      addToBagWithData({ productCode: code, size: sizes.value, quantity: 1, price: 12.5 })
        .then(function (ok) { answer.textContent = String(ok); });
    };
    el('button', 'Share', modal).onclick = function () {
      post('share', { text: 'Try on ' + code, url: location.href });
    };
    el('button', 'Close', modal).onclick = function () {
      document.body.removeChild(modal);
      post('talnebex', { type: 'close' });
      post('lifecycle', { type: 'modalClosed' });
    };
    post('lifecycle', { type: 'modalOpened' });
  });

  post('perf', { label: 'widget ready', elapsedMs: Math.round(performance.now()), kind: 'mark' });
  post('lifecycle', { type: 'ready' });
})();
