CREATE TABLE keyMappings (
	id INTEGER PRIMARY KEY,
	englishFileName TEXT,
	i18nKey TEXT
);
