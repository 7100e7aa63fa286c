-- Platform tables, run by DBHelper when its pool is created (valid for MariaDB and SQLite).
CREATE TABLE IF NOT EXISTS `app` (
    `name` VARCHAR(64) NOT NULL,
    `config` TEXT,
    PRIMARY KEY (`name`)
);

CREATE TABLE IF NOT EXISTS `api` (
    `app_name` VARCHAR(64) NOT NULL,
    `name` VARCHAR(128) NOT NULL,
    `type` VARCHAR(32) NOT NULL,
    `content` TEXT,
    PRIMARY KEY (`app_name`, `name`, `type`)
);

CREATE TABLE IF NOT EXISTS `config` (
    `app_name` VARCHAR(64) NOT NULL,
    `key` VARCHAR(128) NOT NULL,
    `content` TEXT,
    PRIMARY KEY (`app_name`, `key`)
);

CREATE TABLE IF NOT EXISTS `template` (
    `template_id` VARCHAR(128) NOT NULL,
    `app_name` VARCHAR(64) NOT NULL,
    `content` MEDIUMTEXT,
    `daily_content` MEDIUMTEXT,
    `pre_content` MEDIUMTEXT,
    `online_content` MEDIUMTEXT,
    `data` TEXT,
    PRIMARY KEY (`template_id`, `app_name`)
);

CREATE TABLE IF NOT EXISTS `site` (
    `_id` VARCHAR(32) NOT NULL,
    `domain` VARCHAR(128),
    `app` VARCHAR(64),
    `name` VARCHAR(64),
    `skin` VARCHAR(64),
    `title` VARCHAR(255),
    `config` TEXT,
    `tag` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`_id`)
);

CREATE TABLE IF NOT EXISTS `user` (
    `_id` VARCHAR(32) NOT NULL,
    `username` VARCHAR(64),
    `mobile` VARCHAR(32),
    `pwd` VARCHAR(64),
    `nick` VARCHAR(64),
    `mkey` VARCHAR(64),
    `ukey` VARCHAR(64),
    `ukey_time` BIGINT,
    `tag` BIGINT NOT NULL DEFAULT 0,
    `union_id` VARCHAR(64),
    `email` VARCHAR(128),
    PRIMARY KEY (`_id`)
);

CREATE TABLE IF NOT EXISTS `message` (
    `_id` VARCHAR(32) NOT NULL,
    `from` VARCHAR(64),
    `to` TEXT,
    `content` TEXT,
    `type` INT,
    `site_id` VARCHAR(32),
    `status` INT,
    `app` VARCHAR(64),
    `template_id` VARCHAR(128),
    `mode` INT,
    `time` INT,
    `relate_id` VARCHAR(64),
    PRIMARY KEY (`_id`)
);

CREATE TABLE IF NOT EXISTS `cache` (
    `cache_id` VARCHAR(128) NOT NULL,
    `content` TEXT,
    `expire_time` BIGINT,
    PRIMARY KEY (`cache_id`)
);

CREATE TABLE IF NOT EXISTS `user_site` (
    `uid` VARCHAR(32) NOT NULL,
    `site_id` VARCHAR(32) NOT NULL,
    `app` VARCHAR(64) DEFAULT NULL,
    `tag` BIGINT NOT NULL DEFAULT 0,
    `visit_time` BIGINT NOT NULL DEFAULT 0,
    `device_id` VARCHAR(128) DEFAULT NULL,
    `alias_id` VARCHAR(128) DEFAULT NULL,
    PRIMARY KEY (`uid`, `site_id`)
);
