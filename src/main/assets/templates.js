// The app's design templates. TemplateEngine loads this page into a hidden WebView and calls
// pmRender(id, index): the picture comes from Android.input(id) as a data URL, and the design goes
// back through Android.done(id, number, name, jpegDataUrl), or Android.fail(id, message).
var SIZE = 1080;
var TEMPLATES = [
  { name: "Clean", draw: function (g, img) { fill(g, "#ffffff"); fit(g, img, 60, 60, SIZE - 120, SIZE - 120); } },
  { name: "Frame", draw: function (g, img) {
    fill(g, "#5b3cc4"); fill(g, "#fff8ec", 40, 40, SIZE - 80, SIZE - 80); fit(g, img, 90, 90, SIZE - 180, SIZE - 180);
  } },
  { name: "Banner", draw: function (g, img) {
    fill(g, "#fff8ec"); fit(g, img, 0, 0, SIZE, SIZE - 200); fill(g, "#d9534f", 0, SIZE - 200, SIZE, 200);
  } }
];
// With index -1 the page takes the templates in turn.
var next = 0;

function fill(g, color, x, y, w, h) {
  g.fillStyle = color;
  g.fillRect(x || 0, y || 0, w || SIZE, h || SIZE);
}

// Draws img as large as fits in the box, centred, keeping its shape.
function fit(g, img, x, y, w, h) {
  var s = Math.min(w / img.width, h / img.height);
  g.drawImage(img, x + (w - img.width * s) / 2, y + (h - img.height * s) / 2, img.width * s, img.height * s);
}

function pmRender(id, index) {
  var n = (index >= 0 ? index : next++) % TEMPLATES.length;
  var img = new Image();
  img.onload = function () {
    var c = document.createElement("canvas");
    c.width = c.height = SIZE;
    TEMPLATES[n].draw(c.getContext("2d"), img);
    Android.done(id, n + 1, TEMPLATES[n].name, c.toDataURL("image/jpeg"));
  };
  img.onerror = function () { Android.fail(id, "The picture could not be loaded"); };
  img.src = Android.input(id);
}
