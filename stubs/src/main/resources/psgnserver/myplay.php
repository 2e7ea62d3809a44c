{"played": [{"pkg": "de.brireria.nosferatu", "score": 1234}]}
