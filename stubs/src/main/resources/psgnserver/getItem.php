{
	"1001": {"name": "Coin Pack", "price": "0.99", "subscription": 0, "product_text": "500 coins"},
	"1101": {"name": "Count Orlok", "price": "1.99", "subscription": 0, "product_text": "A new character"}
}
