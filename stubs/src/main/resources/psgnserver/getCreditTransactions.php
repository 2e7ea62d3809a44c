[{"id": 7, "credits": 100}]
