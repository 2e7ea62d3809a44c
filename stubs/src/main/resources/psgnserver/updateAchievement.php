{"achievement_id": "316", "unlocked": 1, "points": 10}
