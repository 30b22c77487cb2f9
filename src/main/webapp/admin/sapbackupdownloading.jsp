<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<fmt:setLocale value="en"/>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Downloads</title></head><body>
<%@ include file="_menu.jspf" %>
<%@ include file="_downloading.jspf" %>
</body></html>
