// the widget runs game.html (the reader loads the .js path as .html)
