/* stand-in for editor.js (store script zip) */ window.feimiEditor = { ver: "1.3" };
