// Sample script of the SDK stand-in server's project. The SDK calls init(queryStates,
// environment, eventHistory), process_events(events) and update_environment(environment); the
// script answers with the query states that changed through SDK.state_change(json) and reports
// problems through SDK.errors(text).
//   query "1" readers     (segment): active once the user has read a page (Pageview events)
//   query "2" welcome     (reaction "welcome"): activated by app_started events
//   query "3" environment : the session, third-party and lookalike data the SDK gave the script
// An event named script_error makes the script report an error.
var queries = {};
var environment = {};
var counts = { pageviews: 0, started: 0 };

function query(id, name, tags, state, result, activations) {
  var text = JSON.stringify([state, result, activations]);
  var sum = 0;
  for (var i = 0; i < text.length; i++) sum = (sum * 31 + text.charCodeAt(i)) % 1000000007;
  return { id: id, name: name, tags: tags, checksum: String(sum), state: state, result: result, activations: activations };
}

function evaluate() {
  var changed = {};
  var count = 0;
  var all = [
    query("1", "readers", ["segment"], { pageviews: counts.pageviews }, { active: counts.pageviews > 0 }, {}),
    query("2", "welcome", ["reaction"], { started: counts.started }, { started: counts.started },
      counts.started > 0 ? { welcome: ["app_started"] } : {}),
    query("3", "environment", [], {}, {
      session_id: environment.session_id || "",
      third_party: environment.third_party || {},
      lookalike: environment.lookalike || {}
    }, {})
  ];
  for (var i = 0; i < all.length; i++) {
    var old = queries[all[i].id];
    if (!old || old.checksum !== all[i].checksum) {
      queries[all[i].id] = all[i];
      changed[all[i].id] = all[i];
      count++;
    }
  }
  if (count > 0) SDK.state_change(JSON.stringify(changed));
}

function count(events) {
  for (var i = 0; i < events.length; i++) {
    var e = events[i];
    if (e.name === "Pageview") counts.pageviews++;
    if (e.name === "app_started") counts.started++;
    if (e.name === "script_error") SDK.errors("script_error event: " + JSON.stringify(e.properties));
  }
}

function init(queryStates, env, eventHistory) {
  queries = queryStates || {};
  environment = {};
  update(env);
  if (queries["1"] && queries["2"]) {
    counts.pageviews = queries["1"].state.pageviews;
    counts.started = queries["2"].state.started;
  } else {
    count(eventHistory);
  }
  evaluate();
}

function process_events(events) {
  count(events);
  evaluate();
}

function update(env) {
  for (var key in env) environment[key] = env[key];
}

function update_environment(env) {
  update(env);
  evaluate();
}
