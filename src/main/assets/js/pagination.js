/* Reading modes: pages (CSS columns one screen wide, turned sideways) and readability (one screen
   at a time; direction 2 = next, anything else = previous). */
function applyPagination() {
  var b = document.body;
  b.style.height = window.innerHeight + 'px';
  b.style.columnWidth = window.innerWidth + 'px';
  b.style.webkitColumnWidth = window.innerWidth + 'px';
  b.style.columnGap = '0px';
  b.style.webkitColumnGap = '0px';
  b.style.overflowX = 'scroll';
}

function removePagination() {
  var b = document.body;
  b.style.height = b.style.columnWidth = b.style.webkitColumnWidth = '';
  b.style.columnGap = b.style.webkitColumnGap = b.style.overflowX = '';
}

function enableReadability(direction) {
  window.scrollBy(0, (direction === 2 ? 1 : -1) * Math.round(window.innerHeight * 0.9));
}

function disableReadability() {
  /* scrolling is free again: nothing is held */
}
