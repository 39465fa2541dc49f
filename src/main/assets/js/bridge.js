/* Reading settings and navigation of a lane section page, called by ArticleWebView (app.*, scrollToElementId).
   Page elements carry ids "e<number>"; the app talks back through window.webApi. */
var app = (function () {
  var FONT_SIZES = ['85%', '100%', '120%', '140%'];
  var THEMES = [['#ffffff', '#222222'], ['#f4ecd8', '#5b4636'], ['#121212', '#d0d0d0']];
  function body() { return document.body || document.documentElement; }
  return {
    setFontLevel: function (level) {
      body().style.fontSize = FONT_SIZES[level] || FONT_SIZES[1];
    },
    setTheme: function (theme) {
      var t = THEMES[theme] || THEMES[0];
      body().style.backgroundColor = t[0];
      body().style.color = t[1];
    },
    setTextAlign: function (value) {
      body().style.textAlign = value === 1 ? 'justify' : 'left';
    },
    scrollToEndElement: function () {
      window.scrollTo(document.documentElement.scrollWidth, document.documentElement.scrollHeight);
    },
    /* the image with this index is on the device now: drop its placeholder suffix */
    replaceLazyImage: function (index) {
      var img = document.images[index];
      if (img) img.src = img.getAttribute('src').replace('.___.svg', '') + '?' + Date.now();
    }
  };
})();

function scrollToElementId(id) {
  var el = document.getElementById('e' + id);
  if (el && window.webApi) {
    var r = el.getBoundingClientRect();
    webApi.scrollToLocation(Math.round(r.left + window.scrollX), Math.round(r.top + window.scrollY));
  } else if (el) {
    el.scrollIntoView();
  }
}

(function () {
  var timer = null;
  window.addEventListener('scroll', function () {
    if (timer) clearTimeout(timer);
    timer = setTimeout(function () { if (window.getVisibleElements) getVisibleElements(-1, -1); }, 250);
  });
})();
