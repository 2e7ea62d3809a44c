[{"id": 1, "text": "Bram sent you a gift"}]
