/*
 * Stand-in for the JavaScript half of Cordova 2.x: cordova.exec calls a plugin through the bridge
 * that DroidGap puts on appView, callbackFromNative hands the plugin's result to the page's
 * callbacks, and fireEvent raises a document event such as 'dpadupbutton'.
 */
var cordova = {
	callbacks: {},
	callbackId: 0,

	exec: function (success, fail, service, action, args) {
		var id = service + cordova.callbackId++;
		cordova.callbacks[id] = {success: success, fail: fail};
		cordovaBridge.exec(service, action, JSON.stringify(args || []), id);
	},

	callbackFromNative: function (id, ok, message, keepCallback) {
		var callback = cordova.callbacks[id];
		if (!callback) {
			return;
		}
		var handler = ok ? callback.success : callback.fail;
		if (handler) {
			handler(message);
		}
		if (!keepCallback) {
			delete cordova.callbacks[id];
		}
	},

	fireEvent: function (type) {
		var event = document.createEvent('Events');
		event.initEvent(type, false, false);
		document.dispatchEvent(event);
	}
};
