'use strict';
(function () {
  var bridge = window.EleanaNative;
  var config = JSON.parse(bridge.getConfig());
  document.getElementById('info').textContent = 'Version ' + config.version + ' · ' + config.deviceName;

  var canvas = document.getElementById('drawing');
  var context = canvas.getContext('2d');
  context.fillStyle = '#fff';
  context.fillRect(0, 0, canvas.width, canvas.height);
  context.lineWidth = 6;
  context.lineCap = 'round';
  context.strokeStyle = '#6a3cd3';
  var drawing = false;
  function point(event) {
    var rect = canvas.getBoundingClientRect();
    return {
      x: (event.clientX - rect.left) * canvas.width / rect.width,
      y: (event.clientY - rect.top) * canvas.height / rect.height
    };
  }
  canvas.addEventListener('pointerdown', function (event) {
    var p = point(event);
    drawing = true;
    canvas.setPointerCapture(event.pointerId);
    context.beginPath();
    context.moveTo(p.x, p.y);
  });
  canvas.addEventListener('pointermove', function (event) {
    if (!drawing) return;
    var p = point(event);
    context.lineTo(p.x, p.y);
    context.stroke();
  });
  canvas.addEventListener('pointerup', function () { drawing = false; });
  canvas.addEventListener('pointercancel', function () { drawing = false; });

  var status = document.getElementById('status');
  document.getElementById('save').addEventListener('click', function () {
    status.textContent = 'Enregistrement…';
    bridge.saveDrawing(canvas.toDataURL('image/png'), document.getElementById('name').value);
  });
  window.addEventListener('eleana:drawing-saved', function (event) {
    status.textContent = event.detail.ok
      ? 'Dessin enregistré : ' + event.detail.filename
      : 'Le dessin n’a pas pu être enregistré.';
  });

  var map = document.getElementById('map');
  var fullscreenButton = document.getElementById('fullscreen');
  var fullscreen = false;
  function setFullscreen(enabled) {
    fullscreen = enabled;
    map.classList.toggle('fullscreen', enabled);
    fullscreenButton.textContent = enabled ? 'Quitter le plein écran' : 'Plein écran';
    bridge.setMapFullscreen(enabled);
  }
  fullscreenButton.addEventListener('click', function () { setFullscreen(!fullscreen); });
  window.addEventListener('eleana:back', function (event) {
    if (!fullscreen) return;
    setFullscreen(false);
    event.preventDefault();
  });

  document.getElementById('external').addEventListener('click', function (event) {
    event.preventDefault();
    bridge.openExternal(event.currentTarget.href);
  });

  bridge.pageReady();
})();
