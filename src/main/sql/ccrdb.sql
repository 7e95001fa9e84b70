-- The local database that DatabaseHelper copies from assets/ccrdb on first use; the build makes
-- that file from this schema with sqlite3. DatabaseHelper.onCreate adds long_distance_calculation
-- and driver_broadcast (user_version stays 0, so onCreate runs).
-- Column names are read case-sensitively by getColumnIndex: keep them as the code spells them.
CREATE TABLE booking (
  RowNumber INTEGER, BookingId INTEGER, billpayby TEXT, PNR TEXT, Name TEXT, CompanyName TEXT,
  CompanyUserName TEXT, CompanyUserMobile TEXT, Mobile TEXT, BookTypeName TEXT, PickDate TEXT,
  PickTime TEXT, PickupAdd TEXT, PickupLandmark TEXT, Instructions TEXT, DateOut TEXT, TimeOut TEXT,
  DropDate TEXT, DropTime TEXT, dropadd TEXT, dropland TEXT, PickupLat TEXT, PickUpLng TEXT,
  DropLat TEXT, DropLng TEXT, TrackMode INTEGER, Status INTEGER, PayStatus INTEGER, toll TEXT,
  state TEXT, parking TEXT, refresh TEXT, startkm TEXT, endkm TEXT, totalkm TEXT, startdate TEXT,
  enddate TEXT, totaldate TEXT, starttime TEXT, endtime TEXT, totaltime TEXT, Amount TEXT,
  grace TEXT, VehicleName TEXT, nightStartTime TEXT, nightEndTime TEXT, NghtWaitingTime TEXT,
  isKmManual TEXT, nightEndKm TEXT, IsNightTariffAvailable TEXT,
  dayRiddingTime INTEGER DEFAULT 0, nightRiddingTime INTEGER DEFAULT 0,
  isRidding INTEGER DEFAULT 0, isWaiting INTEGER DEFAULT 0, IsCodeRequired INTEGER DEFAULT 0,
  jaurnayStartDate TEXT, jaurnayEndDate TEXT, VerificationCode TEXT, IsBookerDisplay TEXT,
  viaPoint TEXT, SubmitStatus INTEGER DEFAULT 0, signature TEXT, WaitingTime TEXT
);
CREATE TABLE user (
  drivercode TEXT, driverId TEXT, name TEXT, addr TEXT, altmob TEXT, mobile TEXT, imno TEXT,
  panno TEXT, dlno TEXT, dlexpdate TEXT, imgurl TEXT, VehicleName TEXT, VehicleNo TEXT
);
CREATE TABLE periodicLocation (
  id INTEGER PRIMARY KEY AUTOINCREMENT, lat TEXT, lng TEXT, distance TEXT, speed TEXT,
  accuracy TEXT, altitude TEXT, bearing TEXT, getExtras TEXT, provider TEXT, journeystatus TEXT,
  creationDate TEXT, startkm TEXT, Time TEXT, apiDistance TEXT, isSync INTEGER DEFAULT 0,
  bookingid INTEGER
);
