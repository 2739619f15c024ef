INSERT INTO keyMappings (id, englishFileName, i18nKey) VALUES (1, 'solmeno-editor-message', 'SAVE_BUTTON');
INSERT INTO keyMappings (id, englishFileName, i18nKey) VALUES (2, 'solmeno-editor-message', 'OPEN_FILE');
INSERT INTO keyMappings (id, englishFileName, i18nKey) VALUES (3, 'solmeno-editor-message', 'CLOSE_BUTTON');
INSERT INTO keyMappings (id, englishFileName, i18nKey) VALUES (4, 'solmeno-account-message', 'LOGIN_BUTTON');
