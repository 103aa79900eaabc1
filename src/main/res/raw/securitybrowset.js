/* Helpers for the generated auto-login code. The lines are joined with no separator, so: no line comments, every statement ends with ; or a brace. */
/* An element matches when every non-empty argument matches: id, name attribute, class names. All three empty matches nothing. */
function sbMatch(e, id, name, cls) {
  if (id == '' && name == '' && cls == '') { return false; }
  if (!e.getAttribute) { return false; }
  if (id != '' && e.getAttribute('id') != id) { return false; }
  if (name != '' && e.getAttribute('name') != name) { return false; }
  if (cls != '') {
    var have = ' ' + (e.getAttribute('class') || '').split(/\s+/).join(' ') + ' ';
    var want = cls.split(/\s+/);
    for (var i = 0; i < want.length; i++) {
      if (want[i] != '' && have.indexOf(' ' + want[i] + ' ') < 0) { return false; }
    }
  }
  return true;
}
function sbFilter(list, id, name, cls) {
  var r = [];
  for (var i = 0; i < list.length; i++) {
    if (sbMatch(list[i], id, name, cls)) { r.push(list[i]); }
  }
  return r;
}
function getForm(id, name, cls) {
  return sbFilter(document.getElementsByTagName('form'), id, name, cls);
}
function getElementsForm(forms, id, name, cls) {
  var r = [];
  for (var i = 0; i < forms.length; i++) {
    r = r.concat(sbFilter(forms[i].getElementsByTagName('*'), id, name, cls));
  }
  return r;
}
function getElements(id, name, cls) {
  return sbFilter(document.getElementsByTagName('*'), id, name, cls);
}
function pushButton(element) {
  if (typeof element.click == 'function') { element.click(); return; }
  var f = element.form;
  var p = element.parentNode;
  while (!f && p) {
    if (p.tagName && p.tagName.toLowerCase() == 'form') { f = p; }
    p = p.parentNode;
  }
  if (f) { f.submit(); }
}
