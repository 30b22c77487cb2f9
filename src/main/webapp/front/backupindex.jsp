<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Backup</title></head><body>
<h1>Backup</h1>
<p>Tab: <c:out value="${tab}"/></p>
<p><a href="sapbackup.oms">Backup administration</a></p>
</body></html>
