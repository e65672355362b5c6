create table if not exists TDBatchInfo (BatchID varchar, BatchNam varchar, StartTime varchar,
	EndTime varchar, State varchar, appName varchar, data varchar);
create table if not exists TDJobInfo (BatchID varchar, JobNam varchar, PreJobNam varchar,
	StartTime varchar, flag varchar, EndTime varchar, State varchar, data varchar);
