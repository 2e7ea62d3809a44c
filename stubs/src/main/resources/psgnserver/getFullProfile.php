{"guid": "a1b2c3d4", "name": "Nina Night", "points": 1200, "new_notifications": 2, "fb_app_id": "1234567890",
 "friends": [{"guid": "f1", "name": "Bram"}, {"guid": "f2", "name": "Lucy"}],
 "top_friends": [{"guid": "f3", "name": "Mina"}],
 "fb_friends": [{"fbid": "501", "name": "Jon"}],
 "top_fb_friends": [{"fbid": "502", "name": "Abe"}]}
