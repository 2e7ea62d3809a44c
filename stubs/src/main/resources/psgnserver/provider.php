{
	"1001": {"provider": 1, "item_key": "de.brireria.nosferatu.coinpack1", "game_item_id": 1, "quantity": 500},
	"1002": {"provider": 1, "item_key": "de.brireria.nosferatu.coinpack2", "game_item_id": 1, "quantity": 1200},
	"1003": {"provider": 1, "item_key": "de.brireria.nosferatu.coinpack3", "game_item_id": 1, "quantity": 2500},
	"1004": {"provider": 1, "item_key": "de.brireria.nosferatu.coinpack4", "game_item_id": 1, "quantity": 6000},
	"1101": {"provider": 1, "item_key": "de.brireria.nosferatu.character1", "game_item_id": 2, "quantity": 1}
}
