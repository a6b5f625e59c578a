(function () {
  if (window.__playarrViewportFix) return;
  window.__playarrViewportFix = true;
  function apply() {
    var meta = document.querySelector('meta[name="viewport"]');
    if (!meta) {
      meta = document.createElement('meta');
      meta.name = 'viewport';
      document.head.appendChild(meta);
    }
    meta.content = 'width=1920, user-scalable=no';
  }
  if (document.head) apply();
  else document.addEventListener('DOMContentLoaded', apply);
})();
