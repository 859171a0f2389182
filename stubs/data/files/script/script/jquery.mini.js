/* stand-in for jquery.mini.js (store script zip) */ window.jQuery = window.$ = function (s) { return document.querySelectorAll(s); };
