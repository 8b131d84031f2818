// Stand-in for the security part's scanning script (wrap.js), written for this project's local
// server (stubs/server): it is not the product's script. It scans nothing and sends nothing. The SDK
// puts its WebView config in place of the $lorvemex_si placeholder below and cuts the script at the
// $lorvemex_in and $lorvemex_sw placeholders to insert its own values there.
(function () {
  var config = '$lorvemex_si';
  var state = '$lorvemex_in';
  var report = '$lorvemex_sw';
  window.lorvemexStandIn = { config: config, state: state, report: report };
})();
