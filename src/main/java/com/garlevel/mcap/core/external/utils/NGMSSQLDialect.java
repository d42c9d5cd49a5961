/*
 * Hibernate SQL Server dialect that, after the parent's registrations, maps BIGINT, VARBINARY,
 * BINARY and VARCHAR to its own column types, such as VARCHAR to nvarchar(899).
 */
package com.garlevel.mcap.core.external.utils;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;

public class NGMSSQLDialect extends SQLServerDialect {

	public NGMSSQLDialect() {
		super();
		
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.VARBINARY, "varbinary");
		registerColumnType(Types.BINARY, "varbinary(899)");
		registerColumnType(Types.VARCHAR, "nvarchar(899)");
	}

	
}
