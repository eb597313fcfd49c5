package com.quarimex.lpfr.invoice
