{"notifications": "1", "sound": "0"}
