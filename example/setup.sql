-- The example's table definition, read by the app at start (run after src/main/resources/zen.sql)
REPLACE INTO `template` (`template_id`, `app_name`, `content`) VALUES ('_dbConfig_', 'notes', '[{"name": "note", "columns": [{"name": "_id", "type": 9, "length": 32}, {"name": "title", "type": 2, "length": 64}, {"name": "content", "type": 2, "length": 2000}]}]');
-- The app's row: ConfigKit keeps the app's configs there in dev, daily and multi-site mode
REPLACE INTO `app` (`name`, `config`) VALUES ('notes', '[]');
