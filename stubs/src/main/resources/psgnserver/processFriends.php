{"fb_connected": 1, "points": 1300}
