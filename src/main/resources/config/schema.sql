-- 充电桩服务器 表结构 (MariaDB)
create table if not exists ReserveNow (
	cid int not null auto_increment primary key,
	chargeId varchar(64),
	connectorId int,
	cKey varchar(64),
	cValue varchar(32),
	userId varchar(64),
	msgId varchar(32),
	reservationId int,
	expiryDate varchar(32),
	endDate varchar(32),
	status varchar(16),
	loopType int,
	loopValue varchar(32)
);
create table if not exists user_charge_relate (
	userId varchar(64),
	chargeId varchar(64),
	type int
);
create table if not exists ocpp_charge (
	chargeId varchar(64),
	userId varchar(64),
	lan varchar(8),
	solar int default 0,
	G_MaxCurrent int,
	power int,
	OldCurrent int,
	OldPower int,
	site varchar(64),
	siteId varchar(32),
	chargePointVendor varchar(20),
	chargePointModel varchar(20),
	chargePointSerialNumber varchar(25),
	chargeBoxSerialNumber varchar(25),
	firmwareVersion varchar(50),
	iccid varchar(20),
	imsi varchar(20),
	meterType varchar(25),
	meterSerialNumber varchar(25)
);
create table if not exists ocpp_solar (
	chargeId varchar(64),
	userId varchar(64),
	current int,
	oldCurrent int
);
create table if not exists ocpp_site (
	cid int not null auto_increment primary key,
	name varchar(64),
	userId varchar(64),
	unique key name_user (name, userId)
);
create table if not exists charge_error_status (
	chargeId varchar(64),
	connectorId int,
	errorCode varchar(32),
	info varchar(50),
	status varchar(32),
	timestamp varchar(32),
	vendorId varchar(255),
	vendorErrorCode varchar(50)
);
