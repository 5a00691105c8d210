-- Local SQLite schema of the PDA app, loaded by db.DBHelper.
-- One statement per table; each statement ends with ";" at the end of a line.
-- Keys, ERP ids, codes, names, bill types, flags, dates and ts are TEXT (DBCrud.select reads INTEGER values with getInt).
-- Quantities, rates and prices that the SQL compares or sums are NUMERIC. id INTEGER PRIMARY KEY marks a local row key.
-- Downloaded tables carry ts/dr (DBCrud.insertData writes them by name) and have no key constraint, so a download never drops rows.
-- dr defaults to '0' because queries test dr=0 and insertData skips Integer values.

-- App settings, menus, licence
CREATE TABLE IF NOT EXISTS mapp_params (
  paramcode TEXT PRIMARY KEY,
  paramvalue TEXT
);
CREATE TABLE IF NOT EXISTS mapp_license (
  projectcode TEXT,
  projectname TEXT,
  lstmodules TEXT,
  dcheckdate TEXT,
  sqmcode TEXT
);
CREATE TABLE IF NOT EXISTS mapp_funcregister (
  id INTEGER PRIMARY KEY,
  lable TEXT,
  classname TEXT,
  ifungroup INTEGER,
  groupname TEXT,
  iorder INTEGER,
  iscommuse TEXT DEFAULT 'N'
);
CREATE TABLE IF NOT EXISTS mapp_scankey (
  code TEXT,
  name TEXT,
  keycode TEXT,
  scancode TEXT
);

-- Data managers (download / commit definitions) and download field mapping
CREATE TABLE IF NOT EXISTS mapp_datamanager (
  idata INTEGER PRIMARY KEY,
  beanid TEXT,
  iorder INTEGER,
  memo TEXT,
  idatatable TEXT,
  bbase TEXT,
  downloadbilltype TEXT,
  commitbilltype TEXT,
  isdefault TEXT DEFAULT 'N',
  cidata INTEGER,
  lastts TEXT,
  idatacount NUMERIC DEFAULT 0
);
CREATE TABLE IF NOT EXISTS mapp_datadownfieldset (
  idata INTEGER,
  cxmlfield TEXT,
  ctofield TEXT,
  creplacekey TEXT,
  fieldtype TEXT,
  cdefvalue TEXT
);
CREATE TABLE IF NOT EXISTS down_temp (
  pk_id TEXT
);
CREATE TABLE IF NOT EXISTS mapp_bd_datamanagerfield_dy (
  id TEXT,
  datamanagerid TEXT,
  fieldval TEXT,
  fieldlang TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);

-- Organisation, warehouses, racks, people
CREATE TABLE IF NOT EXISTS mapp_org_stockorg (
  pk_stockorg TEXT,
  code TEXT,
  name TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_stordoc (
  pk_stordoc TEXT,
  code TEXT,
  name TEXT,
  pk_org TEXT,
  pk_dept TEXT,
  csflag TEXT,
  iSerialManage TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_rack (
  pk_rack TEXT,
  code TEXT,
  name TEXT,
  pk_stordoc TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_goodscomparison (
  pk_stordoc TEXT,
  pk_material TEXT,
  pk_rack TEXT,
  hname TEXT,
  inpriority NUMERIC,
  outpriority NUMERIC,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_deptdoc (
  pk_deptdoc TEXT,
  code TEXT,
  name TEXT,
  pk_org TEXT,
  pk_parent TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_psndoc (
  pk_psndoc TEXT,
  psncode TEXT,
  psnname TEXT,
  user_id TEXT,
  pk_deptdoc TEXT,
  deptname TEXT,
  pk_org TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_supplier (
  pk_supplier TEXT,
  code TEXT,
  name TEXT,
  pk_org TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_customer (
  pk_customer TEXT,
  code TEXT,
  name TEXT,
  pk_org TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_currtype (
  pk_currtype TEXT,
  code TEXT,
  name TEXT,
  moneyRount TEXT,
  priceRount TEXT,
  priceDigit TEXT,
  moneyDigit TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_project (
  pk_project TEXT,
  code TEXT,
  name TEXT,
  SL0004 TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);

-- Bill types, transaction types, receive/dispatch categories, custom documents
CREATE TABLE IF NOT EXISTS mapp_bd_billtype (
  pk_billtypeid TEXT,
  billtypecode TEXT,
  billtypename TEXT,
  parentbilltype TEXT,
  is_default TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_rdcl (
  pk_rdcl TEXT,
  code TEXT,
  name TEXT,
  rdflag TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_customdoc (
  id TEXT,
  code TEXT,
  name TEXT,
  shortname TEXT,
  doclistcode TEXT,
  pk_parent TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_stockstatus (
  id TEXT,
  code TEXT,
  name TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);

-- Materials, units, classes, free items, SKUs, images
CREATE TABLE IF NOT EXISTS mapp_bd_material (
  pk_material TEXT,
  code TEXT,
  name TEXT,
  pk_org TEXT,
  pk_marbasclass TEXT,
  pk_invbasdoc TEXT,
  erpcode TEXT,
  materialmnecode TEXT,
  materialbarcode TEXT,
  materialshortname TEXT,
  materialspec TEXT,
  materialtype TEXT,
  pk_measdoc TEXT,
  wholemanaflag TEXT,
  serialmanaflag TEXT,
  qualitymanflag TEXT,
  pk_marasstframe TEXT,
  expireDateNo TEXT,
  expireDateUnit TEXT,
  isExpiryDateCalculationMethod TEXT,
  brandname TEXT,
  productdef TEXT,
  stockunit TEXT,
  unitExchangeType TEXT,
  producttype TEXT,
  ispurchased TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_measdoc (
  pk_measdoc TEXT,
  code TEXT,
  name TEXT,
  bitnumber TEXT,
  truncationType TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_materialconvert (
  pk_material TEXT,
  pk_measdoc TEXT,
  measrate NUMERIC,
  fixedflag TEXT,
  isstockmeasdoc TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_assisunits (
  id TEXT,
  productId TEXT,
  unit TEXT,
  mainUnitCount NUMERIC,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_marbasclass (
  pk_marbasclass TEXT,
  code TEXT,
  name TEXT,
  pk_parent TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_marassistant (
  pk_marasstframe TEXT,
  code TEXT,
  name TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_freename (
  indexi TEXT,
  showname TEXT,
  classname TEXT,
  inputlength TEXT,
  digits TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_freevalue (
  id TEXT,
  indexi TEXT,
  code TEXT,
  name TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_sku (
  id TEXT,
  productId TEXT,
  code TEXT,
  name TEXT,
  A559 TEXT,
  vfree1 TEXT, vfree2 TEXT, vfree3 TEXT, vfree4 TEXT, vfree5 TEXT,
  vfree6 TEXT, vfree7 TEXT, vfree8 TEXT, vfree9 TEXT, vfree10 TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_image (
  id TEXT,
  productId TEXT,
  imgname TEXT,
  imgurl TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);

-- Barcode rules
CREATE TABLE IF NOT EXISTS mapp_barconfig (
  pk_config TEXT,
  configcode TEXT,
  configname TEXT,
  bartype TEXT,
  marker TEXT,
  pk_org TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_barconfig_b (
  pk_config_b TEXT,
  pk_config TEXT,
  xh NUMERIC,
  itemcode TEXT,
  itemname TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bardistribute (
  pk_bardistribute TEXT,
  pk_config TEXT,
  pk_org TEXT,
  pk_material TEXT,
  pk_marbasclass TEXT,
  isdefault TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);

-- Label printing
CREATE TABLE IF NOT EXISTS mapp_printset (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  printtype TEXT,
  classname TEXT,
  brandlang TEXT,
  ipaddress TEXT,
  port TEXT,
  printtmpid TEXT,
  isdefault TEXT DEFAULT 'N'
);
CREATE TABLE IF NOT EXISTS mapp_printtemplete (
  ctemplateid TEXT,
  ctemplateCode TEXT,
  vtemplatecode TEXT,
  vtemplatename TEXT,
  vcontent TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_bd_selectref (
  pk_stordoc TEXT,
  pk_zxtype TEXT,
  zxtypename TEXT,
  pk_zttype TEXT,
  zttypename TEXT,
  pk_printtype TEXT
);

-- Stock downloaded on demand (data managers 112/115/511) and batch stock
CREATE TABLE IF NOT EXISTS mapp_stock (
  pk_org TEXT, pk_stordoc TEXT, pk_rack TEXT, hname TEXT, pk_default TEXT,
  vbarcode TEXT, ztbarcode TEXT, serialcode TEXT, lsh TEXT,
  pk_material TEXT, cinvcode TEXT, cinvname TEXT, materialspec TEXT, materialtype TEXT, skuid TEXT,
  pk_measdoc TEXT, measdoc TEXT, castunitid TEXT, castunitname TEXT, vchangerate NUMERIC,
  vbatchcode TEXT, dproducedate TEXT, dexpirationdate TEXT, cstateid TEXT, cstatename TEXT,
  pk_psndoc TEXT, psnname TEXT, cprojectid TEXT, cvendorid TEXT, casscustid TEXT,
  nnum NUMERIC, nassistnum NUMERIC,
  vfree1 TEXT, vfree2 TEXT, vfree3 TEXT, vfree4 TEXT, vfree5 TEXT, vfree6 TEXT, vfree7 TEXT, vfree8 TEXT, vfree9 TEXT, vfree10 TEXT,
  vbdefine1 TEXT, vbdefine2 TEXT, vbdefine3 TEXT, vbdefine4 TEXT, vbdefine5 TEXT,
  vbdefine6 TEXT, vbdefine7 TEXT, vbdefine8 TEXT, vbdefine9 TEXT, vbdefine10 TEXT,
  vbdefine11 TEXT, vbdefine12 TEXT, vbdefine13 TEXT, vbdefine14 TEXT, vbdefine15 TEXT,
  vbdefine16 TEXT, vbdefine17 TEXT, vbdefine18 TEXT, vbdefine19 TEXT, vbdefine20 TEXT,
  downloadbilltype TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_vbatchcode_stock (
  pk_org TEXT, pk_stordoc TEXT, pk_rack TEXT, pk_material TEXT, cinvcode TEXT,
  vbatchcode TEXT, dproducedate TEXT, dexpirationdate TEXT,
  nnum NUMERIC, nassistnum NUMERIC,
  ts TEXT,
  dr TEXT DEFAULT '0'
);

-- Bills: heads, bodies, scanned details (columns shared with the body must not include vbillcode,
-- logisticscode, cExpressCode, cshipcode or tradeid: RwddActivity filters its head/body join on them unqualified)
CREATE TABLE IF NOT EXISTS mapp_scm_general_h (
  pk_head TEXT, commitbilltype TEXT, downloadbilltype TEXT,
  vbillcode TEXT, dbilldate TEXT, pk_org TEXT, pk_stordoc TEXT, stordoc_name TEXT,
  billtype TEXT, vtrantypecode TEXT, is_flag TEXT, byproduct TEXT,
  logisticscode TEXT, cExpressCode TEXT, cshipcode TEXT, tradeid TEXT, cLogisticsBillNo TEXT,
  isHold TEXT, cHoldReason TEXT, isClosed TEXT, sys_Status TEXT,
  qiliparam_settranstype TEXT, qiliparam_rackmode TEXT,
  cdispatcherid TEXT, cdptid TEXT, cdptvid TEXT, cbizid TEXT, psnname TEXT, userCode TEXT, vnote TEXT,
  pk_supplier TEXT, pk_currtype TEXT, moneyRount TEXT, priceRount TEXT, priceDigit TEXT, moneyDigit TEXT,
  conversionType TEXT, mcType TEXT, isAssembly TEXT,
  checkModeAll TEXT, checkModeLargerNum TEXT, checkModeSmallerNum TEXT,
  isct TEXT, iscc TEXT, isyrk TEXT, ztbarcode TEXT, pk_dept_in TEXT, pk_dept_out TEXT,
  vdef1 TEXT, vdef2 TEXT, vdef3 TEXT, vdef4 TEXT, vdef5 TEXT, vdef6 TEXT, vdef7 TEXT, vdef8 TEXT, vdef9 TEXT, vdef10 TEXT,
  vdef11 TEXT, vdef12 TEXT, vdef13 TEXT, vdef14 TEXT, vdef15 TEXT, vdef16 TEXT, vdef17 TEXT, vdef18 TEXT, vdef19 TEXT, vdef20 TEXT,
  orderby TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_scm_general_b (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  pk_head TEXT, pk_item TEXT, commitbilltype TEXT, downloadbilltype TEXT, llsdhhid TEXT,
  pk_org TEXT, pk_stordoc TEXT, pk_rack TEXT, hname TEXT, pk_default TEXT,
  pk_material TEXT, cinvcode TEXT, cinvname TEXT, pk_marbasclass TEXT, invclasscode TEXT, invclassname TEXT,
  materialspec TEXT, materialtype TEXT, materialshortname TEXT, materialbarcode TEXT, materialmnecode TEXT, erpcode TEXT,
  skuid TEXT, productskucode TEXT, productskuname TEXT,
  wholemanaflag TEXT, serialmanaflag TEXT, qualitymanflag TEXT, productdef TEXT, stockunit TEXT, unitExchangeType TEXT,
  pk_measdoc TEXT, measdoc TEXT, castunitid TEXT, castunitname TEXT, auxiliarydw TEXT, helpdw TEXT, vchangerate NUMERIC,
  pk_batchcode TEXT, vbatchcode TEXT, cqualitylevelid TEXT, cqualitylevelcode TEXT,
  dproducedate TEXT, dexpirationdate TEXT, expireDateNo TEXT, expireDateUnit TEXT, dindate TEXT,
  cprojectid TEXT, cprojectname TEXT, pk_dept TEXT, deptname TEXT, pk_psndoc TEXT, psnname TEXT, cbizid TEXT, cbizname TEXT,
  casscustid TEXT, casscustname TEXT, cvendorid TEXT, cvendorname TEXT, cvmivenderid TEXT, cvmivendername TEXT,
  cproductorid TEXT, cproductorname TEXT, placeOfOrigin TEXT, cstateid TEXT, cstatename TEXT,
  zk_method TEXT, zcpk_stordoc TEXT, zc_stordoc TEXT, zcpk_rack TEXT, zc_hname TEXT,
  zrpk_stordoc TEXT, zr_stordoc TEXT, zrpk_rack TEXT, zr_hname TEXT,
  nnum NUMERIC, nassistnum NUMERIC, nshouldnum NUMERIC, nshouldassistnum NUMERIC, nshouldassnum NUMERIC, nprice NUMERIC,
  vbarcode TEXT, xmbarcode TEXT, ztbarcode TEXT, serialcode TEXT, lsh TEXT, reserveid TEXT,
  is_flag TEXT, ispy TEXT, fbillrowflag TEXT, md5json TEXT,
  vfree1 TEXT, vfree2 TEXT, vfree3 TEXT, vfree4 TEXT, vfree5 TEXT, vfree6 TEXT, vfree7 TEXT, vfree8 TEXT, vfree9 TEXT, vfree10 TEXT,
  vfree11 TEXT, vfree12 TEXT, vfree13 TEXT, vfree14 TEXT, vfree15 TEXT, vfree16 TEXT, vfree17 TEXT, vfree18 TEXT, vfree19 TEXT, vfree20 TEXT,
  vfree1name TEXT, vfree2name TEXT, vfree3name TEXT, vfree4name TEXT, vfree5name TEXT,
  vfree6name TEXT, vfree7name TEXT, vfree8name TEXT, vfree9name TEXT, vfree10name TEXT,
  vbdefine1 TEXT, vbdefine2 TEXT, vbdefine3 TEXT, vbdefine4 TEXT, vbdefine5 TEXT,
  vbdefine6 TEXT, vbdefine7 TEXT, vbdefine8 TEXT, vbdefine9 TEXT, vbdefine10 TEXT,
  vbdefine11 TEXT, vbdefine12 TEXT, vbdefine13 TEXT, vbdefine14 TEXT, vbdefine15 TEXT,
  vbdefine16 TEXT, vbdefine17 TEXT, vbdefine18 TEXT, vbdefine19 TEXT, vbdefine20 TEXT, vbdefine2name TEXT,
  vbdef1 TEXT, vbdef2 TEXT, vbdef3 TEXT, vbdef4 TEXT, vbdef5 TEXT, vbdef6 TEXT, vbdef7 TEXT, vbdef8 TEXT, vbdef9 TEXT, vbdef10 TEXT,
  vbdef11 TEXT, vbdef12 TEXT, vbdef13 TEXT, vbdef14 TEXT, vbdef15 TEXT, vbdef16 TEXT, vbdef17 TEXT, vbdef18 TEXT, vbdef19 TEXT, vbdef20 TEXT,
  orderby TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_scm_general_b_llsmsrk (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  pk_head TEXT, pk_item TEXT, commitbilltype TEXT, downloadbilltype TEXT, llsdhhid TEXT,
  pk_stordoc TEXT, pk_rack TEXT, hname TEXT,
  pk_material TEXT, cinvcode TEXT, cinvname TEXT, materialspec TEXT, materialtype TEXT,
  pk_measdoc TEXT, measdoc TEXT, castunitid TEXT, castunitname TEXT, vchangerate NUMERIC,
  vbatchcode TEXT, vbarcode TEXT, dproducedate TEXT, dexpirationdate TEXT,
  nnum NUMERIC, nassistnum NUMERIC, nshouldnum NUMERIC, nshouldassistnum NUMERIC,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_scm_barcodemx (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  pk_head TEXT, pk_item TEXT, itemid TEXT, commitbilltype TEXT, downloadbilltype TEXT, llsdhhid TEXT,
  pk_org TEXT, pk_stordoc TEXT, pk_instordoc TEXT, pk_rack TEXT, hname TEXT, pk_default TEXT,
  vbarcode TEXT, xmbarcode TEXT, ztbarcode TEXT, serialcode TEXT, lsh TEXT, sysdate TEXT,
  pk_material TEXT, cinvcode TEXT, cinvname TEXT, pk_marbasclass TEXT, invclasscode TEXT, invclassname TEXT,
  materialspec TEXT, materialtype TEXT, materialmnecode TEXT, erpcode TEXT, skuid TEXT,
  wholemanaflag TEXT, serialmanaflag TEXT,
  pk_measdoc TEXT, measdoc TEXT, castunitid TEXT, castunitname TEXT, vchangerate NUMERIC,
  vbatchcode TEXT, dproducedate TEXT, dexpirationdate TEXT,
  cprojectid TEXT, cprojectname TEXT, pk_psndoc TEXT, psnname TEXT, casscustid TEXT, cvendorid TEXT, cstateid TEXT, cstatename TEXT,
  nnum NUMERIC, nassistnum NUMERIC, cxnnum NUMERIC, cxnassistnum NUMERIC, ymnnum NUMERIC, ymnassistnum NUMERIC, nprice NUMERIC,
  isyrk TEXT, iscxcc TEXT, isct TEXT, single TEXT, tmsd TEXT, barstockflag TEXT, fbillrowflag TEXT, def51 TEXT,
  vfree1 TEXT, vfree2 TEXT, vfree3 TEXT, vfree4 TEXT, vfree5 TEXT, vfree6 TEXT, vfree7 TEXT, vfree8 TEXT, vfree9 TEXT, vfree10 TEXT,
  vbdefine1 TEXT, vbdefine2 TEXT, vbdefine3 TEXT, vbdefine4 TEXT, vbdefine5 TEXT,
  vbdefine6 TEXT, vbdefine7 TEXT, vbdefine8 TEXT, vbdefine9 TEXT, vbdefine10 TEXT,
  vbdefine11 TEXT, vbdefine12 TEXT, vbdefine13 TEXT, vbdefine14 TEXT, vbdefine15 TEXT,
  vbdefine16 TEXT, vbdefine17 TEXT, vbdefine18 TEXT, vbdefine19 TEXT, vbdefine20 TEXT, vbdefine2name TEXT,
  vbdef1 TEXT, vbdef2 TEXT, vbdef3 TEXT, vbdef4 TEXT, vbdef5 TEXT,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_scm_barcodemx_zj (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  pk_head TEXT, pk_item TEXT, commitbilltype TEXT, downloadbilltype TEXT,
  fbillrowflag TEXT, vbarcode TEXT, pk_material TEXT, cinvcode TEXT, vbatchcode TEXT,
  pk_stordoc TEXT, pk_rack TEXT, nnum NUMERIC, nassistnum NUMERIC,
  ts TEXT,
  dr TEXT DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS mapp_scm_bom (
  pk_head TEXT, commitbilltype TEXT, downloadbilltype TEXT,
  pk_material TEXT, pk_material_zj TEXT, nnum NUMERIC,
  ts TEXT,
  dr TEXT DEFAULT '0'
);

-- ERP data seed: base data managers (bbase '1' is downloaded when the main screen opens),
-- stock look-ups (112, 115, 511), the task lists' menu entries and their head/body data managers; downloadbilltype names the server's data set.
-- Field mapping: the key of each table (creplacekey 'Y'); other columns are read under their own names.
INSERT INTO mapp_datamanager (idata, beanid, iorder, memo, idatatable, bbase, downloadbilltype, commitbilltype, isdefault, cidata) VALUES
  (101, NULL, 1, '库存组织', 'mapp_org_stockorg', '1', 'org', NULL, 'N', NULL),
  (102, NULL, 2, '仓库', 'mapp_bd_stordoc', '1', 'stordoc', NULL, 'N', NULL),
  (103, NULL, 3, '货位', 'mapp_bd_rack', '1', 'rack', NULL, 'N', NULL),
  (104, NULL, 4, '部门', 'mapp_bd_deptdoc', '1', 'dept', NULL, 'N', NULL),
  (105, NULL, 5, '人员', 'mapp_bd_psndoc', '1', 'psndoc', NULL, 'N', NULL),
  (106, NULL, 6, '供应商', 'mapp_bd_supplier', '1', 'supplier', NULL, 'N', NULL),
  (107, NULL, 7, '客户', 'mapp_bd_customer', '1', 'customer', NULL, 'N', NULL),
  (108, NULL, 8, '币种', 'mapp_bd_currtype', '1', 'currtype', NULL, 'N', NULL),
  (109, NULL, 9, '条码规则', 'mapp_barconfig', '1', 'barconfig', NULL, 'N', NULL),
  (110, NULL, 10, '条码规则明细', 'mapp_barconfig_b', '1', 'barconfig_b', NULL, 'N', NULL),
  (111, NULL, 11, '条码规则分配', 'mapp_bardistribute', '1', 'bardistribute', NULL, 'N', NULL),
  (112, NULL, 12, '条码库存（入库、盘点）', 'mapp_stock', '0', 'STOCK_RK', NULL, 'N', NULL),
  (113, NULL, 13, '单据类型', 'mapp_bd_billtype', '1', 'billtype', NULL, 'N', NULL),
  (114, NULL, 14, '物料分类', 'mapp_marbasclass', '1', 'marbasclass', NULL, 'N', NULL),
  (115, NULL, 15, '条码库存（出库）', 'mapp_stock', '0', 'STOCK_CK', NULL, 'N', NULL),
  (116, NULL, 16, '自定义档案', 'mapp_bd_customdoc', '1', 'customdoc', NULL, 'N', NULL),
  (117, NULL, 17, '库存状态', 'mapp_bd_stockstatus', '1', 'stockstatus', NULL, 'N', NULL),
  (118, NULL, 18, '打印模板', 'mapp_printtemplete', '1', 'printtemplete', NULL, 'N', NULL),
  (119, NULL, 19, '计量单位', 'mapp_bd_measdoc', '1', 'measdoc', NULL, 'N', NULL),
  (120, NULL, 20, '物料', 'mapp_bd_material', '1', 'material', NULL, 'N', NULL),
  (121, NULL, 21, '物料SKU', 'mapp_bd_sku', '1', 'sku', NULL, 'N', NULL),
  (122, NULL, 22, '物料图片', 'mapp_bd_image', '1', 'image', NULL, 'N', NULL),
  (123, NULL, 23, '档案多语言', 'mapp_bd_datamanagerfield_dy', '1', 'lang', NULL, 'N', NULL),
  (133, NULL, 33, '物料换算率', 'mapp_bd_materialconvert', '1', 'materialconvert', NULL, 'N', NULL),
  (134, NULL, 34, '物料辅计量', 'mapp_bd_assisunits', '1', 'assisunits', NULL, 'N', NULL),
  (511, NULL, 51, '批次库存', 'mapp_stock', '0', 'STOCK_BATCH', NULL, 'N', NULL),
  (201, '11', 1, '采购订单入库', 'mapp_scm_general_h', '0', '21_45query', '21_45save', 'Y', 202),
  (202, NULL, 1, '采购订单入库表体', 'mapp_scm_general_b', '0', '21_45query', '21_45save', 'N', NULL),
  (203, '12', 1, '销售订单出库', 'mapp_scm_general_h', '0', '30_4Cquery', '30_4Csave', 'Y', 204),
  (204, NULL, 1, '销售订单出库表体', 'mapp_scm_general_b', '0', '30_4Cquery', '30_4Csave', 'N', NULL);
INSERT INTO mapp_datadownfieldset (idata, cxmlfield, ctofield, creplacekey, fieldtype, cdefvalue) VALUES
  (101, 'id', 'pk_stockorg', 'Y', NULL, NULL), (102, 'id', 'pk_stordoc', 'Y', NULL, NULL), (103, 'id', 'pk_rack', 'Y', NULL, NULL),
  (104, 'id', 'pk_deptdoc', 'Y', NULL, NULL), (105, 'id', 'pk_psndoc', 'Y', NULL, NULL), (106, 'id', 'pk_supplier', 'Y', NULL, NULL),
  (107, 'id', 'pk_customer', 'Y', NULL, NULL), (108, 'id', 'pk_currtype', 'Y', NULL, NULL), (109, 'id', 'pk_config', 'Y', NULL, NULL),
  (110, 'id', 'pk_config_b', 'Y', NULL, NULL), (111, 'id', 'pk_bardistribute', 'Y', NULL, NULL), (112, 'vbarcode', 'vbarcode', 'Y', NULL, NULL),
  (113, 'id', 'pk_billtypeid', 'Y', NULL, NULL), (114, 'id', 'pk_marbasclass', 'Y', NULL, NULL), (115, 'vbarcode', 'vbarcode', 'Y', NULL, NULL),
  (116, 'id', 'id', 'Y', NULL, NULL), (117, 'id', 'id', 'Y', NULL, NULL), (118, 'id', 'ctemplateid', 'Y', NULL, NULL),
  (119, 'id', 'pk_measdoc', 'Y', NULL, NULL), (120, 'id', 'pk_material', 'Y', NULL, NULL),
  (201, 'pk_head', 'pk_head', 'Y', NULL, NULL), (201, NULL, 'is_flag', NULL, 'default', '未完成'), (202, 'pk_item', 'pk_item', 'Y', NULL, NULL),
  (203, 'pk_head', 'pk_head', 'Y', NULL, NULL), (203, NULL, 'is_flag', NULL, 'default', '未完成'), (204, 'pk_item', 'pk_item', 'Y', NULL, NULL);
INSERT INTO mapp_funcregister (id, lable, classname, ifungroup, groupname, iorder, iscommuse) VALUES
  (11, '采购入库', 'com.miravo.ui.rwdd.RkRwddActivity', 1, '入库管理', 1, 'Y'),
  (12, '销售出库', 'com.miravo.ui.rwdd.CkRwddActivity', 2, '出库管理', 1, 'Y');

-- self-made bills and other inbound seed: menu entries 21-24, their bill types (data managers 251-255); the self-made
-- bills have no download type, the other-inbound task list downloads its bills as 4A_query (heads 254, bodies 255).
INSERT INTO mapp_funcregister(id, lable, classname, ifungroup, groupname, iorder, iscommuse) VALUES
  (21, '自制其他入库', 'com.miravo.ui.homemade.HomeMadeQtrkActivity', 1, '入库管理', 21, 'Y'),
  (22, '转库', 'com.miravo.ui.homemade.HomeMadeWhsActivity', 3, '库内作业', 22, 'Y'),
  (23, '形态转换', 'com.miravo.ui.homemade.HomeMadeXtzhActivity', 3, '库内作业', 23, 'Y'),
  (24, '其他入库', 'com.miravo.ui.rkgl.QtrkRwddActivity', 1, '入库管理', 24, 'Y');
INSERT INTO mapp_datamanager(idata, beanid, iorder, memo, idatatable, bbase, downloadbilltype, commitbilltype, isdefault, cidata) VALUES
  (251, '21', 1, '自制其他入库', 'mapp_scm_general_h', '0', NULL, '4A_save', 'Y', NULL),
  (252, '22', 1, '转库', 'mapp_scm_general_h', '0', NULL, '4K_save', 'Y', NULL),
  (253, '23', 1, '形态转换', 'mapp_scm_general_h', '0', NULL, '4N_save', 'Y', NULL),
  (254, '24', 1, '其他入库通知', 'mapp_scm_general_h', '0', '4A_query', '4A_save', 'Y', 255),
  (255, NULL, 1, '其他入库通知表体', 'mapp_scm_general_b', '0', '4A_query', '4A_save', 'N', NULL);
INSERT INTO mapp_datadownfieldset (idata, cxmlfield, ctofield, creplacekey, fieldtype, cdefvalue) VALUES
  (254, 'pk_head', 'pk_head', 'Y', NULL, NULL), (254, NULL, 'is_flag', NULL, 'default', '未完成'), (255, 'pk_item', 'pk_item', 'Y', NULL, NULL);

-- label printing seed
INSERT INTO mapp_funcregister (id, lable, classname, ifungroup, groupname, iorder, iscommuse) VALUES (51, '标签打印', 'com.miravo.ui.barcodeprint.PrintBarcodeActivityBth', 5, '条码打印', 1, 'Y');
-- One printer to start with: a Bluetooth label printer (DSIP, bound on first print). More are added in SetPrintActivity.
INSERT INTO mapp_printset (printtype, classname, isdefault) VALUES ('蓝牙打印机', 'DSIP', 'Y');

-- production completion seed: the task list of production orders to finished goods (weighed and labelled
-- line by line in ScwgCollectActivity), its head/body data managers and their keys.
INSERT INTO mapp_datamanager (idata, beanid, iorder, memo, idatatable, bbase, downloadbilltype, commitbilltype, isdefault, cidata) VALUES
  (271, '41', 1, '生产订单完工', 'mapp_scm_general_h', '0', '55A2_46query', '55A2_46save', 'Y', 272),
  (272, NULL, 1, '生产订单完工表体', 'mapp_scm_general_b', '0', '55A2_46query', '55A2_46save', 'N', NULL);
INSERT INTO mapp_datadownfieldset (idata, cxmlfield, ctofield, creplacekey, fieldtype, cdefvalue) VALUES
  (271, 'pk_head', 'pk_head', 'Y', NULL, NULL), (271, NULL, 'is_flag', NULL, 'default', '未完成'), (272, 'pk_item', 'pk_item', 'Y', NULL, NULL);
INSERT INTO mapp_funcregister (id, lable, classname, ifungroup, groupname, iorder, iscommuse) VALUES
  (41, '生产完工', 'com.miravo.ui.scgl.ScwgRwddActivity', 4, '生产管理', 1, 'Y');

-- Stock count and packing seed: the stock-count task list (menu 31) and its head/body data managers (261/262);
-- packing by barcode (menu 32), a self-made bill of type QCZXsave (263).
INSERT INTO mapp_datamanager (idata, beanid, iorder, memo, idatatable, bbase, downloadbilltype, commitbilltype, isdefault, cidata) VALUES
  (261, '31', 1, '盘点单', 'mapp_scm_general_h', '0', '4Rquery', '4Rsave', 'Y', 262),
  (262, NULL, 1, '盘点单表体', 'mapp_scm_general_b', '0', '4Rquery', '4Rsave', 'N', NULL),
  (263, '32', 1, '扫码装箱', 'mapp_scm_general_h', '0', NULL, 'QCZXsave', 'Y', NULL);
INSERT INTO mapp_datadownfieldset (idata, cxmlfield, ctofield, creplacekey, fieldtype, cdefvalue) VALUES
  (261, 'pk_head', 'pk_head', 'Y', NULL, NULL), (261, NULL, 'is_flag', NULL, 'default', '未完成'), (262, 'pk_item', 'pk_item', 'Y', NULL, NULL);
INSERT INTO mapp_funcregister (id, lable, classname, ifungroup, groupname, iorder, iscommuse) VALUES
  (31, '库存盘点', 'com.miravo.ui.kctz.PdRwddActivity', 3, '库内作业', 1, 'Y'),
  (32, '扫码装箱', 'com.miravo.ui.kctz.QCZXActivity', 3, '库内作业', 2, 'Y');
