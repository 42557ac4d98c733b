-- The tables that the OX listener and the contact connector read and write (H2).
-- fnbl_ox_account is also the listener's registry: one scheduled task per active row, every period ms.
create table if not exists fnbl_ox_account (
    id             bigint primary key,
    username       varchar(255) not null,
    ox_login       varchar(255),
    ox_password    varchar(255),
    ox_identifier  varchar(64),
    push_contacts  char(1) default 'N',
    push_calendars char(1) default 'N',
    f_calendar_ids varchar(255),
    f_contact_ids  varchar(255),
    f_task_ids     varchar(255),
    timezoneID     varchar(64),
    period         bigint default 60000,
    active         char(1) default 'Y'
);

-- What the connector itself wrote in each sync: status N, U or D.
create table if not exists fnbl_ox_item (
    principal   bigint not null,
    sync_source varchar(128) not null,
    guid        varchar(64) not null,
    status      char(1),
    last_update bigint
);

-- The sync server's users on their devices, and the last sync of each of their sources.
create table if not exists fnbl_principal (
    id       bigint primary key,
    username varchar(255) not null,
    device   varchar(128) not null
);

create table if not exists fnbl_last_sync (
    principal   bigint not null,
    sync_source varchar(128) not null,
    start_sync  bigint,
    end_sync    bigint,
    primary key (principal, sync_source)
);
