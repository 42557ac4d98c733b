-- Sample data for stubs/run.sh: alice (OX id 1 on the OX stand-in, password "secret" as
-- EncryptionTool writes it) pushes contacts and calendars, checked every 15 s; her phone last
-- synchronized its contacts (card) and calendar (cal) in 2023.
insert into fnbl_ox_account (id, username, ox_login, ox_password, ox_identifier, push_contacts, push_calendars,
    f_calendar_ids, f_contact_ids, f_task_ids, timezoneID, period, active)
values (1, 'alice', 'alice', 'y4XdO6vZXhtYiLY0HXsEHA==', '1', 'Y', 'Y', '102', '103', '101', 'Europe/Berlin', 15000, 'Y');

insert into fnbl_principal (id, username, device) values (1, 'alice', 'phone-1');

insert into fnbl_last_sync (principal, sync_source, start_sync, end_sync) values (1, 'card', 1700000000000, 1700000060000);
insert into fnbl_last_sync (principal, sync_source, start_sync, end_sync) values (1, 'cal', 1700000000000, 1700000060000);
