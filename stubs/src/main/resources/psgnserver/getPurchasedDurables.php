[{"item_id": 1101, "game_item_id": 2, "quantity": 1}]
