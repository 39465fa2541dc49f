/* Tells the app what the page shows: its images (webApi.passObject), its audio/video spots
   (webApi.passLazyElements, "id,url,x,y,w,h|..." in page pixels), the first visible element
   (webApi.foundFirstVisibleElementId / currentElementChanged) and the text at a point (onQuotePress). */
function boxOf(el) {
  var r = el.getBoundingClientRect();
  return { x: r.left + window.scrollX, y: r.top + window.scrollY, w: r.width, h: r.height };
}

function getVisibleImages() {
  var out = [], ratio = window.devicePixelRatio || 1;
  for (var i = 0; i < document.images.length; i++) {
    var img = document.images[i], b = boxOf(img);
    out.push({ src: img.getAttribute('src') || '', x: Math.round(b.x * ratio), y: Math.round(b.y * ratio),
               w: Math.round(b.w * ratio), h: Math.round(b.h * ratio) });
  }
  if (window.webApi) webApi.passObject(JSON.stringify(out));
  reportMediaSpots();
}

function reportMediaSpots() {
  var spots = document.querySelectorAll('audio, video, [data-audio], [data-video]'), parts = [];
  for (var i = 0; i < spots.length; i++) {
    var el = spots[i], b = boxOf(el);
    var url = el.getAttribute('data-audio') || el.getAttribute('data-video') || el.getAttribute('src') ||
              (el.querySelector('source') ? el.querySelector('source').getAttribute('src') : '');
    parts.push([i + 1, url || '', Math.round(b.x), Math.round(b.y), Math.round(b.w), Math.round(b.h)].join(','));
  }
  if (parts.length && window.webApi) webApi.passLazyElements(parts.join('|'));
}

function getVisibleElements() {
  var els = document.querySelectorAll('[id^="e"]');
  for (var i = 0; i < els.length; i++) {
    var r = els[i].getBoundingClientRect();
    if (r.bottom > 0 && r.top < window.innerHeight) {
      var id = els[i].id.substring(1);
      if (window.webApi) {
        webApi.foundFirstVisibleElementId(id);
        webApi.currentElementChanged(String(i), els[i].textContent.substring(0, 200));
      }
      return;
    }
  }
}

function findQuoteAtPosition(x, y) {
  var ratio = window.devicePixelRatio || 1;
  var el = document.elementFromPoint(x / ratio, y / ratio);
  if (el && window.webApi) webApi.onQuotePress(el.textContent.trim());
}
