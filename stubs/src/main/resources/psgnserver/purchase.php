<!DOCTYPE html>
<html>
<head><title>Purchase</title></head>
<body>
	<h1>This stand-in takes no payment</h1>
	<button onclick="PSGN.purchaseResult('decline')">Decline</button>
	<button onclick="PSGN.purchaseResult('cancel')">Cancel</button>
</body>
</html>
