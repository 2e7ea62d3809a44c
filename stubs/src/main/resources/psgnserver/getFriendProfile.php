{"guid": "f1", "name": "Bram", "points": 800}
