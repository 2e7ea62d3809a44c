<!DOCTYPE html>
<html>
<head><title>Purchase</title></head>
<body>
	<h1>Buy this item?</h1>
	<button onclick="PSGN.purchaseResult('complete')">Buy</button>
	<button onclick="PSGN.purchaseResult('cancel')">Cancel</button>
</body>
</html>
