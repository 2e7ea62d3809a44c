{
	"script": {
		"PSGN_DASHBOARD": {"type": "STATIC_FUNCTION", "class": "com.quabelia.psgn.server.PSGNActions", "method": "showDialog",
			"values": {"url": "/dashboard/index.html", "opaque": 1, "full_screen": 1, "loading_screen": 1}},
		"PSGN_DASHBOARD_MYPLAY": {"type": "STATIC_FUNCTION", "class": "com.quabelia.psgn.server.PSGNActions", "method": "showDialog",
			"values": {"url": "{host}dashboard/index.html?page=myplay", "opaque": 1, "full_screen": 1}}
	},
	"assets": [
		{"id": "dashboard", "version": "1", "url": "{host}dashboard/index.html", "destination": "/dashboard/index.html"},
		{"id": "icon", "version": "1", "url": "{host}dashboard/images/btn-p.png", "destination": "/dashboard/images/btn-p.png"},
		{"id": "icon_notification", "version": "1", "url": "{host}dashboard/images/btn-p-notification.png", "destination": "/dashboard/images/btn-p-notification.png"}
	]
}
