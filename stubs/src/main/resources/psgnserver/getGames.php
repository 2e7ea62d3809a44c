{"games": [{"pkg": "de.brireria.nosferatu", "name": "Nosferatu"}]}
